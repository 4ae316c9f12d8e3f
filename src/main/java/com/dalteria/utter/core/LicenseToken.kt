package com.dalteria.utter.core

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The signed unlock token: `header.claims.signature`, each part base64url, signed with Ed25519
 * over `header.claims`. The keys are 43-character base64url raw Ed25519 public keys.
 */
internal object LicenseToken {

    /** The DER prefix that turns 32 raw key bytes into an X.509 Ed25519 public key. */
    private val X509_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)

    /**
     * The claims when [token] is signed by one of [trustedKeys] (or a test key, when
     * [allowTestToken]) and issued for [product], device [dev] and [platform]; null otherwise.
     */
    fun accept(
        token: String,
        trustedKeys: List<String>,
        product: String,
        dev: String,
        platform: LicensePlatform,
        allowTestToken: Boolean,
    ): TokenPayload? = runCatching {
        val keys = if (allowTestToken) trustedKeys + LicenseRules.TEST_KEYS else trustedKeys
        if (!signedByAny(token, keys)) return null
        val claims = Json.parseToJsonElement(
            String(Base64.getUrlDecoder().decode(token.split('.')[1]), Charsets.UTF_8),
        ) as JsonObject
        fun str(k: String) = (claims[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val payload = TokenPayload(
            app = str("app"),
            lic = str("lic"),
            platforms = (claims["platforms"] as? JsonArray)
                ?.mapNotNull { LicensePlatform.from((it as? JsonPrimitive)?.contentOrNull) }.orEmpty(),
            plat = str("plat"),
            device = str("device"),
        )
        payload.takeIf {
            it.app == product && it.device == dev && it.plat == platform.id && it.lic.isNotEmpty()
        }
    }.getOrNull()

    /** True when [token] is signed by one of the test keys, which release builds don't trust. */
    fun isTestToken(token: String): Boolean = runCatching { signedByAny(token, LicenseRules.TEST_KEYS) }.getOrDefault(false)

    private fun signedByAny(token: String, keys: List<String>): Boolean {
        val parts = token.split('.')
        if (parts.size != 3) return false
        val signed = "${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII)
        val sig = Base64.getUrlDecoder().decode(parts[2])
        return keys.any { key ->
            runCatching {
                val raw = Base64.getUrlDecoder().decode(key)
                if (raw.size != 32) return@runCatching false
                val pub = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(X509_PREFIX + raw))
                Signature.getInstance("Ed25519").run { initVerify(pub); update(signed); verify(sig) }
            }.getOrDefault(false)
        }
    }
}
