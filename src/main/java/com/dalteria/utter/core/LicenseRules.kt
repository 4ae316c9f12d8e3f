package com.dalteria.utter.core

/** The constants the licensing layer decides by. */
object LicenseRules {
    const val PUBLIC_KEY = "yqjBUzWeWft60aOmZJPVyIZ6FWOLLJzps6gWc3PlKqE"
    const val TEST_PUBLIC_KEY = "Jxb2fNfvfWkcOmM9OYgUD9n-vcTPv3UxJI3_OaOtIvY"
    /**
     * LOCAL_SITE_PUBLIC_KEY is a const, so this list gets its value here even though it is
     * declared later.
     */
    val TEST_KEYS = listOf(TEST_PUBLIC_KEY, LOCAL_SITE_PUBLIC_KEY)
    const val LOCAL_SITE_PUBLIC_KEY = "agyq-73gESdyrHgzCFGSbNRFJ0hHghD0EeYAxGVKGpI"

    const val APP = "utter"

    const val BASE_URL = "https://www.vendor.example"

    const val PRICE_ONE = "$9.99"

    const val PRICE_ALL = "$19.99"

    const val BUY_URL = "$BASE_URL/apps/utter#buy"
    const val RESEND_URL = "$BASE_URL/apps/utter"

    /**
     * 24 × 60 × 60 × 1000, so one week is 604,800,000 ms.
     */
    const val DAY_MS = 86_400_000L
    const val TRIAL_DAYS = 7

    /** How often a remote licence check is due: one week. */
    const val CHECK_EVERY_MS = 7 * DAY_MS
}
