package com.dalteria.utter.core

/** The devices on the account, the platforms the licence holds, and the device limit. */
data class LicenseDevices(
    val limit: Int,
    val platforms: List<LicensePlatform>,
    val devices: List<LicenseDevice>,
) {
    /** The devices registered on platform [p]. */
    fun on(p: LicensePlatform): List<LicenseDevice> = devices.filter { it.platform == p }

    /**
     * Every platform section the page shows: the current one first, then each other platform the
     * licence holds in fixed order. Linux is left out, unless it is the current platform, while
     * no device of it is registered.
     */
    fun shown(here: LicensePlatform): List<LicensePlatform> =
        (listOf(here) + LicensePlatform.entries.filter { it != here })
            .filter { platform -> platform in platforms || platform == here }
            .filterNot { platform -> platform == LicensePlatform.LINUX && platform != here && on(platform).isEmpty() }
}
