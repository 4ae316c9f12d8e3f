package com.dalteria.utter.ime

import android.inputmethodservice.InputMethodService
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.dalteria.utter.R
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.DictationHost
import com.dalteria.utter.core.DictationState
import com.dalteria.utter.core.FieldContext
import com.dalteria.utter.core.TextMerge
import com.dalteria.utter.overlay.UtterAccessibilityService

/**
 * The voice keyboard: a mic key, space, backspace and return, and a line that tells how the
 * dictation is going. Results are typed through the current input connection.
 */
class UtterKeyboard : InputMethodService(), DictationHost {

    private val app by lazy { UtterApp.from(this) }
    private var mic: ImageButton? = null
    private var status: TextView? = null

    override fun onCreateInputView(): View {
        val keys = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            addView(key(R.drawable.ic_space, "Space") { type(" ") })
            addView(key(R.drawable.ic_backspace, "Delete") { currentInputConnection?.deleteSurroundingText(1, 0) })
            addView(key(R.drawable.ic_mic, "Dictate") { onMic() }.also { mic = it })
            addView(key(R.drawable.ic_return, "Return") { onReturn() })
        }
        status = TextView(this).apply { gravity = Gravity.CENTER; setPadding(0, 16, 0, 16) }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(keys)
        }
    }

    private fun key(icon: Int, label: String, onTap: () -> Unit) = ImageButton(this).apply {
        setImageResource(icon)
        contentDescription = label
        setOnClickListener { onTap() }
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        val d = app.dictation
        onDictationState(if (d.isActiveFor(this)) d.state else DictationState.Idle)
        if (!restarting && app.settings.imeAutoListen && !d.isActiveFor(this)) onMic()
    }

    private fun onMic() {
        val d = app.dictation
        val state = if (d.isActiveFor(this)) d.state else DictationState.Idle
        when (state) {
            is DictationState.Recording -> d.stop()
            is DictationState.Processing -> if (state.canSend) d.sendNow(this)
            DictationState.SayAgain -> d.finishSayingAgain(this)
            else -> {
                val pkg = currentInputEditorInfo?.packageName
                d.start(this, FieldContext(appLabel = app.appLabel(pkg), packageName = pkg))
            }
        }
    }

    /** Presses the chat app's Send where the field has one, else sends the editor action. */
    private fun onReturn() {
        val service = UtterAccessibilityService.getInstance() ?: return sendEditorAction()
        service.findChatSend { found -> if (found) service.requestSend() else sendEditorAction() }
    }

    private fun sendEditorAction() {
        if (!sendDefaultEditorAction(true)) sendKeyChar('\n')
    }

    /** Commits [text] with the spacing TextMerge gives against the text around the cursor. */
    private fun type(text: String): String? {
        val ic = currentInputConnection ?: return null
        val before = ic.getTextBeforeCursor(1, 0)?.toString().orEmpty()
        val after = ic.getTextAfterCursor(1, 0)?.toString().orEmpty()
        val padded = if (text.isBlank()) text else TextMerge.padded(before, after, text)
        ic.commitText(padded, 1)
        return padded
    }

    override fun onDictationResult(text: String) {
        val typed = type(text) ?: return
        UtterAccessibilityService.getInstance()?.onKeyboardInserted(typed)
        if (app.settings.imeAutoReturn) {
            val other = app.settings.lastOtherKeyboard
            if (other.isNotBlank()) switchInputMethod(other) else switchToPreviousInputMethod()
        }
    }

    override fun onDictationState(state: DictationState) {
        mic?.setImageResource(when (state) {
            is DictationState.Recording -> R.drawable.ic_check
            is DictationState.Processing -> R.drawable.ic_send
            else -> R.drawable.ic_mic
        })
        status?.text = when (state) {
            DictationState.Idle -> "Tap the mic and speak"
            is DictationState.Recording -> "Listening… tap ✓ when you're done"
            is DictationState.Processing -> if (state.canSend) "Writing… tap send to use the phone's voice typing" else "Writing…"
            is DictationState.Error -> state.message
            DictationState.SayAgain -> "Say it again"
        }
    }

    override fun onNote(message: String, action: String?, onAction: (() -> Unit)?) {
        status?.text = message
    }
}
