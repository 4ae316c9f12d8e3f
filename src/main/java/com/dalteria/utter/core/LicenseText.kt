package com.dalteria.utter.core

import com.dalteria.utter.core.LicenseRules.PRICE_ALL
import com.dalteria.utter.core.LicenseRules.PRICE_ONE
import com.dalteria.utter.core.LicenseRules.RESEND_URL

/** The words of the licence screens: the unlock page, activation outcomes, status and devices. */
object LicenseText {

    fun unlockBody(platform: LicensePlatform): String =
        "Keep dictating with Utter on ${platform.label} for $PRICE_ONE, or on every platform for " +
            "$PRICE_ALL. One payment, no subscription. Your AI key stays yours."

    fun activate(result: ActivateResult, platform: LicensePlatform): String = when (result) {
        ActivateResult.Ok -> "Unlocked. Thank you!"
        is ActivateResult.WrongPlatform ->
            "This key is for ${result.platforms.joinToString(", ") { it.label }.ifEmpty { "another platform" }}, " +
                "not ${platform.label}. The all-platforms key covers ${platform.label} too."
        ActivateResult.WrongApp -> "That key is for another app, not Utter."
        ActivateResult.TestKey -> "That's a test key. It doesn't unlock this build."
        is ActivateResult.DeviceLimit ->
            "This key is already on ${result.limit} ${platform.label} devices. Remove one under " +
                "Settings › License on a device that has it, then try again."
        ActivateResult.Disabled -> "This key has been turned off. Get in touch if that's a mistake."
        ActivateResult.BadToken -> "The licence server's answer couldn't be checked. Try again later."
        ActivateResult.BadRequest -> "Type the whole key, like M-AAAA-BBBB-CCCC-DDDD."
        ActivateResult.UnknownKey ->
            "That key isn't known. Check it against your email, or have it sent again at $RESEND_URL."
        ActivateResult.Network -> "Couldn't reach the licence server. Check the connection and try again."
    }

    fun status(status: LicenseStatus): String = when (status) {
        is LicenseStatus.Trial ->
            if (status.daysLeft == 1) "Last day of your free trial" else "${status.daysLeft} days left in your free trial"
        LicenseStatus.Locked -> "Your free week is up"
        is LicenseStatus.Licensed -> "Licensed · key ending ${status.keyEnd}"
    }

    fun deactivateConfirm(status: LicenseStatus.Licensed, platform: LicensePlatform): String =
        "Utter locks on this ${platform.label} device and its seat on the key ending " +
            "${status.keyEnd} is freed, so you can use the key on another one."

    fun usedLine(platform: LicensePlatform, used: Int, limit: Int): String =
        "${platform.label}: $used of $limit devices"

    fun deviceLine(device: LicenseDevice, here: LicensePlatform): String = buildString {
        append(device.name)
        if (device.thisDevice && device.platform == here) append(" (this device)")
        if (device.lastSeen.isNotBlank()) append(" · last seen ${device.lastSeen.take(10)}")
    }

    fun releaseConfirm(device: LicenseDevice): String =
        "${device.name} stops working with Utter until its key is entered again, and its " +
            "${device.platform.label} seat is freed."

    fun release(result: ReleaseResult): String = when (result) {
        ReleaseResult.OK -> "Removed. That device's seat is free again."
        ReleaseResult.NOT_FOUND -> "That device was already removed."
        ReleaseResult.NOT_ACTIVE -> "This key isn't active any more."
        ReleaseResult.NETWORK -> "Couldn't reach the licence server. Try again later."
    }
}
