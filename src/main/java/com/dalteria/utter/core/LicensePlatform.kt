package com.dalteria.utter.core

/**
 * The platforms a licence can cover: [id] is the word used on the wire, [label] the word shown
 * to people.
 */
enum class LicensePlatform(val id: String, val label: String) {
    /**
     * This declaration order is the order LicenseDevices.shown lists the other platforms in.
     */
    ANDROID("android", "Android"),
    WINDOWS("windows", "Windows"),
    MACOS("macos", "Mac"),
    LINUX("linux", "Linux");

    companion object {
        /**
         * Unknown or null ids return null.
         */
        fun from(id: String?): LicensePlatform? = entries.find { it.id == id }
    }
}
