package com.dalteria.utter.ui

import androidx.compose.runtime.MutableState
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.LicenseDevice
import com.dalteria.utter.core.LicenseText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Releases a device from the license off the main thread, shows the outcome and
// bumps the reload counter so the device list is fetched again.
internal class LicenseDeviceReleaseAction(
    private val app: UtterApp,
    private val dev: LicenseDevice,
    private val note: MutableState<String?>,
    private val reload: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only the release call moves to IO; the note and counter writes below run back on the
        // caller's context once it returns.
        val r = withContext(Dispatchers.IO) { app.licensing.release(dev) }
        note.value = LicenseText.release(r)
        // The reload counter's value does not matter, only that it changes; for example, 3 becomes
        // 4.
        reload.value.let { reload.value = it + 1 }
    }
}
