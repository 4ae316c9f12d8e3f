package com.dalteria.utter.core

/** One device registered on the licence, as reported by the sign-in client. */
data class LicenseDevice(
    val id: String,
    val platform: LicensePlatform,
    val name: String,
    val thisDevice: Boolean,
    val lastSeen: String,
)
