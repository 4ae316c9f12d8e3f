package com.dalteria.utter.core

/** Where the licence stands: in the free trial, locked after it, or licensed. */
sealed interface LicenseStatus {
    data class Trial(val daysLeft: Int) : LicenseStatus

    data object Locked : LicenseStatus

    /** [keyEnd] is the key's last four characters; [platforms] those the licence covers. */
    data class Licensed(val keyEnd: String, val platforms: List<LicensePlatform>) : LicenseStatus
}
