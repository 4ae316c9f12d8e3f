package com.dalteria.utter.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Derives the sync secret from the license key and seals/opens sync blobs with
 * AES-GCM.
 *
 * The key is run through HMAC-SHA256 with the license's own id in the message, so the
 * same license key derives a different secret for every license.
 */
object SyncCrypto {

    /** Wire format version, the first byte of every blob. */
    private const val FORMAT: Byte = 1

    private const val ID_LEN = 8
    private const val NONCE_LEN = 12
    private val random = SecureRandom()

    sealed interface Opened {
        data class Ok(val text: String) : Opened
        /** Sealed with a different key; carries that key's id. */
        data class OtherKey(val keyId: String) : Opened
        /** Corrupt, or not something this app put here. */
        data object Damaged : Opened
    }

    /**
     * Forgives what a retyped license key actually contains: case, spaces, dashes
     * between groups, and the I/L/O look-alikes of 1 and 0.
     */
    fun normalizeKey(key: String): String =
        key.uppercase().replace(Regex("""[\s-]+"""), "").replace("I", "1").replace("L", "1").replace("O", "0")

    /** SHA-256 of the normalized key, as hex. */
    fun keyHash(key: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(normalizeKey(key).toByteArray())
            .toHex()

    /** The secret all of one license's phones sync with. */
    fun secret(key: String, licenseId: String): ByteArray =
        hmac(normalizeKey(key).toByteArray(), "utter-sync-v1:$licenseId")

    /** Stored in the blob, so a device can tell whether it was sealed with its own secret. */
    fun keyId(secret: ByteArray): String = hmac(secret, "id").copyOf(ID_LEN).toHex()

    fun seal(secret: ByteArray, plaintext: String): String {
        val id = hmac(secret, "id").copyOf(ID_LEN)
        // A fresh random nonce on every seal, because GCM must never reuse a nonce under the same
        // key.
        val nonce = ByteArray(NONCE_LEN).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // The secret is a 32-byte HMAC-SHA256 output, so this is AES-256.
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(secret, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(id) // the plaintext key id is authenticated along with the ciphertext
        }
        val box = cipher.doFinal(plaintext.toByteArray())
        // Layout: 1 format byte, 8 id bytes, 12 nonce bytes, then the ciphertext with its tag.
        val wire = byteArrayOf(FORMAT) + id + nonce + box
        return Base64.getUrlEncoder().withoutPadding().encodeToString(wire)
    }

    fun open(secret: ByteArray, blob: String): Opened {
        // Malformed Base64 returns Damaged instead of throwing.
        val bytes = runCatching { Base64.getUrlDecoder().decode(blob) }.getOrNull()
            ?: return Opened.Damaged
        // Minimum size is 37 bytes: format, 8-byte id, 12-byte nonce and the 16-byte GCM tag.
        // Empty plaintext seals to exactly this.
        if (bytes.size < 1 + ID_LEN + NONCE_LEN + 16 || bytes[0] != FORMAT) return Opened.Damaged

        val id = bytes.copyOfRange(1, 1 + ID_LEN)
        // The id is checked before decrypting, so a blob sealed with another key reports OtherKey
        // rather than Damaged.
        if (!id.contentEquals(hmac(secret, "id").copyOf(ID_LEN))) return Opened.OtherKey(id.toHex())

        val nonce = bytes.copyOfRange(1 + ID_LEN, 1 + ID_LEN + NONCE_LEN)
        return runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(secret, "AES"), GCMParameterSpec(128, nonce))
                updateAAD(id)
            }
            // Any tag mismatch or tampering throws here and becomes Damaged.
            val plain = cipher.doFinal(bytes, 1 + ID_LEN + NONCE_LEN, bytes.size - 1 - ID_LEN - NONCE_LEN)
            Opened.Ok(String(plain))
        }.getOrDefault(Opened.Damaged)
    }

    private fun hmac(key: ByteArray, message: String): ByteArray =
        Mac.getInstance("HmacSHA256")
            .apply { init(SecretKeySpec(key, "HmacSHA256")) }
            .doFinal(message.toByteArray())

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
