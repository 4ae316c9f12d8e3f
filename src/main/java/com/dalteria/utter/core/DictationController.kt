package com.dalteria.utter.core

import android.speech.SpeechRecognizer
import android.widget.Toast
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

/**
 * The dictation session: the race between what Gemini wrote and what the phone heard.
 */
class DictationController() {

    private fun send(pending: Pending, h: DictationHost?, tap: CompletableDeferred<Unit>) {
        scope.launch {
            launch(Dispatchers.IO) { prefetch(pending) }
            // The history entry delivered from the phone, if the phone's words went out first.
            var saved: HistoryEntry? = null
            // Gemini reads saved when it finishes, so it can see whether the phone's words already
            // went out.
            val gemini = async(Dispatchers.IO) { askGemini(pending) { saved } }
            val fresh = pending.edit == null
            val online = PhoneSpeech.online(app)
            val localReady = settings.localBackup && local.hearing.ready
            // Edits never use the phone. When a local backup is ready, the phone is used only
            // while online.
            val phoneCan = fresh && PhoneSpeech.supported(app) && !settings.hearOnDevice &&
                (!localReady || online)
            val lang = Locale.getDefault().toLanguageTag()
            // Why the phone's transcription failed, if it did.
            var phoneWhy: String? = null

            fun readRecording(fromFile: Boolean): Deferred<String?> = async {
                hearOnPhone(pending, lang, fromFile).getOrElse { phoneWhy = it.message; null }
            }

            // Without the phone fallback setting, phone transcription starts only on a tap.
            var phone: Deferred<String?>? = if (phoneCan && settings.phoneFallback) readRecording(false) else null
            val backupTimer = async { delay(PhoneSpeech.backupWait(online)) }
            val offer = if (fresh && !settings.hearOnDevice && SpeechRecognizer.isRecognitionAvailable(app))
                launch { offerQuickVoice() } else null
            var gem: Result<Outcome>? = null
            var heard: String? = null
            var phoneDone = phone == null
            var backupDue = false
            var tapped = false
            var toasted = false
            val testAudio = false
            while (true) {
                val g = gem
                // Stop when Gemini succeeds, or when the phone has words and a tap, the backup
                // wait or a Gemini failure lets them stand in. Phone words alone keep waiting for
                // Gemini.
                if (g != null && g.isSuccess || (tapped || backupDue || gem != null) && heard != null) break
                if (phoneDone && heard == null) {
                    if (tapped || gem != null) break
                    // The toast shows at most once, and only after the backup wait, so a quick
                    // phone failure stays silent while Gemini may still answer.
                    if (backupDue && !toasted && phoneWhy != null) {
                        Toast.makeText(app, "Your phone's voice typing couldn't stand in: $phoneWhy",
                            Toast.LENGTH_LONG).show()
                        toasted = true
                    }
                }
                val current = phone
                select<Unit> {
                    // Each clause is added only while its wait is pending, since onAwait on a
                    // finished Deferred would fire again on every pass.
                    if (gem == null) gemini.onAwait { gem = it }
                    if (!phoneDone && current != null) current.onAwait { phoneDone = true; heard = it }
                    // The backup wait only counts while a phone transcription exists, so without
                    // one backupDue stays false.
                    if (!backupDue && current != null) backupTimer.onAwait { backupDue = true }
                    if (!tapped) tap.onAwait {
                        tapped = true
                        // A tap with no phone transcription running starts one now.
                        if (current == null && phoneCan) {
                            phone = readRecording(testAudio)
                            phoneDone = false
                        }
                    }
                }
            }
            offer?.cancel()
            backupTimer.cancel()
            sendTap = null
            val result = gem
            if (result != null && result.isSuccess) {
                phone?.cancel()
                land(pending, result)
                return@launch
            }
            var why: String? = when {
                tapped -> null
                !online -> "You're offline"
                result == null -> "Gemini was slow"
                result.exceptionOrNull() is TooManyWords -> "Gemini wrote more than you said"
                else -> "Gemini couldn't do it (${result.exceptionOrNull()?.message})"
            }
            var words = heard
            if (words == null && tapped) {
                // Neither Gemini nor the phone has words: listen again live.
                val lead = if (result == null) "Gemini is slow" else "Couldn't reach Gemini"
                host?.onNote("$lead and the phone couldn't stand in (${phoneWhy ?: "it heard no words"}). Say it again.")
                setState(DictationState.SayAgain)
                val audio = if (testAudio)
                    File(app.filesDir, "test-input.ogg").takeIf { it.exists() }?.readBytes() else null
                var liveWhy: String? = null
                val live = async { listenLive(lang, audio) { liveWhy = it } }
                var liveDone = false
                while (true) {
                    val g = gem
                    // A Gemini failure does not end this wait; only Gemini's success or the live
                    // result does.
                    if (g != null && g.isSuccess || liveDone) break
                    select<Unit> {
                        if (gem == null) gemini.onAwait { gem = it }
                        live.onAwait { liveDone = true; words = it }
                    }
                }
                stopListening = null
                val late = gem
                if (late != null && late.isSuccess) {
                    live.cancel()
                    land(pending, late)
                    return@launch
                }
                if (words == null) {
                    host?.onNote("Didn't catch that either${liveWhy?.let { " ($it)" } ?: ""}.")
                    // If Gemini still hasn't answered, show processing while awaiting it, which
                    // may still land a failure.
                    if (late == null) setState(DictationState.Processing(false))
                    land(pending, late ?: gemini.await())
                    return@launch
                }
                // The user asked for these live words, so no reason is attached.
                why = null
            }
            val spoken = words
            // This is reached with no tap: both Gemini and the phone came up empty, so Gemini's
            // failure lands.
            if (spoken == null) {
                land(pending, result ?: gemini.await())
                return@launch
            }
            saved = deliverFromPhone(pending, spoken, why)
            // Gemini may still answer after the phone's words went out: offer its version if it differs.
            val outcome = (gem ?: gemini.await()).getOrNull() ?: return@launch
            val entry = saved ?: return@launch
            if (outcome.text.isBlank() || PhoneText.sameWords(outcome.text, entry.text)) return@launch
            withContext(Dispatchers.IO) { replaceInHistory(entry, outcome) }
            h?.onBetterVersion(entry.text, outcome.text)
        }
    }
}
