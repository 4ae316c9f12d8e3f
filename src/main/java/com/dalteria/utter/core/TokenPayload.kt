package com.dalteria.utter.core

/** The decoded payload of a license token. */
internal data class TokenPayload(
    val app: String,
    val lic: String,
    val platforms: List<LicensePlatform>,
    val plat: String,
    val device: String,
)
