/*
 * Confirm button for the remove dialog: a click hides the dialog, flags the removal as running,
 * runs the licensing removal on the IO dispatcher, then re-reads status and writes a note.
 */
package com.dalteria.utter.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.LicenseStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Confirm button of the remove dialog: removes the license from this device and
// reports whether the device slot could be freed.
internal class LicenseRemoveConfirmButton(
    private val scope: CoroutineScope,
    private val app: UtterApp,
    private val confirmRemove: MutableState<Boolean>,
    private val removing: MutableState<Boolean>,
    private val status: MutableState<LicenseStatus>,
    private val note: MutableState<String?>,
) {
    val content: @Composable () -> Unit = {
        TextButton(
            onClick = { onRemoveConfirmed() },
            content = { Text("Remove") },
        )
    }

    private fun onRemoveConfirmed() {
        // Both flags change inside the click itself, before the coroutine starts.
        confirmRemove.value = false
        removing.value = true
        scope.launch {
            // The removal runs off the main thread; the returned Boolean says whether the device
            // slot was freed.
            val freed = withContext(Dispatchers.IO) { app.licensing.remove() }
            // Cleared once the call returns, whatever its result, so the remove label stops
            // showing progress.
            removing.value = false
            // Sync on-device state with whatever the remove call left behind.
            status.value = app.licensing.status()
            // A false result still means the license left this phone; only freeing the slot
            // failed.
            note.value =
                if (freed) {
                    "Removed. That device slot is free again."
                } else {
                    "Removed from this phone. Couldn't reach license-server.example, " +
                        "so the slot is still counted as used."
                }
        }
    }
}
