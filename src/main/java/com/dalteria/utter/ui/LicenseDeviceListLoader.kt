/*
 * Exposes the licensing device query as a suspend function value; the scope argument goes unused
 * and a null result passes straight through.
 */
package com.dalteria.utter.ui

import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.LicenseDevices
import kotlinx.coroutines.CoroutineScope

// Loads the devices registered to the current license.
internal class LicenseDeviceListLoader(
    private val app: UtterApp,
) : suspend (CoroutineScope) -> LicenseDevices? {
    override suspend fun invoke(scope: CoroutineScope): LicenseDevices? {
        return app.licensing.devices()
    }
}
