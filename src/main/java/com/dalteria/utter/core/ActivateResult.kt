/*
 * Closed set of license activation outcomes, so a when over it must cover each case; only
 * WrongPlatform and DeviceLimit carry data, a platforms list and an integer limit.
 */
package com.dalteria.utter.core

/** What activation answered. */
sealed interface ActivateResult {
  data object Ok : ActivateResult

  data class WrongPlatform(val platforms: List<LicensePlatform>) : ActivateResult
  data object WrongApp : ActivateResult
  data object TestKey : ActivateResult
  data class DeviceLimit(val limit: Int) : ActivateResult
  data object Disabled : ActivateResult

  data object BadToken : ActivateResult
  data object BadRequest : ActivateResult
  data object UnknownKey : ActivateResult
  data object Network : ActivateResult
}
