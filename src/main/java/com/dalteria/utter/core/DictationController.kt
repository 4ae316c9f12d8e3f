package com.dalteria.utter.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.speech.SpeechRecognizer
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.io.File
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

/**
 * The whole record-to-text flow, without the UI: start, capture, send, type the
 * answer, and keep the recording until it lands. Every surface is a [DictationHost]
 * driving this one controller.
 *
 * One dictation at a time, whatever called it. A start from another surface takes
 * over a recording, but never a send in flight.
 *
 * [state] is the only source of truth: a surface reads it (and
 * [DictationHost.onDictationState]) on every redraw instead of latching the last update it saw.
 */
class DictationController(
    private val app: Context,
    private val settings: Settings,
    private val dictionary: Dictionary,
    private val history: HistoryStore,
    private val usage: UsageStore,
    private val snippets: SnippetStore,
    private val licensing: Licensing,
    private val local: AndroidLocalSpeech,
) {
    companion object {
        private const val KEEP_SILENT_MS = 2_000L
        const val MAX_RECORDING_MS = 600_000L
        private const val MIN_RECORDING_MS = 400L
        const val PHONE_BACKUP_AFTER_MS = 5_000L
        const val PHONE_MODEL = "phone voice typing"
        private const val RETRY_AFTER_MS = 3_000L
        const val SEND_OFFER_AFTER_MS = 1_000L
    }

    private val recorder = Recorder(app)

    // Main for state and host callbacks; disk and network work switches to IO.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var pollJob: Job? = null

    private var host: DictationHost? = null
    private var context: FieldContext? = null
    /** Set by [setEditTarget] during a recording; [stop] hands it to [Pending]. */
    private var editTarget: EditTarget? = null
    private var pending: Pending? = null
    /** The send in flight, so [cancel] can stop it. */
    private var sendJob: Job? = null
    /** The AI call currently in flight, so cancelling can cut its connection, not just stop waiting on it. */
    @Volatile private var activeClient: AiClient? = null

    /** Completed by [sendNow]. */
    private var sendTap: CompletableDeferred<Unit>? = null
    /** Ends the phone's listening in [DictationState.SayAgain]; called by [finishSayingAgain]. */
    private var stopListening: (() -> Unit)? = null

    var state: DictationState = DictationState.Idle
        private set
    /**
     * Recording is deliberately absent: a recording can be taken over, a send or listen cannot.
     */
    private val writing get() = state is DictationState.Processing || state == DictationState.SayAgain
    /** Levels over time for the current recording, to tell speech from silence. */
    private var trace = SpeechCheck.Trace()

    /** True only while [h] owns a live session. A surface asks this before calling [updateContext] or [cancel]: those act on whatever session exists, so without the check it could cancel somebody else's recording. */
    fun isActiveFor(h: DictationHost): Boolean = host === h && state != DictationState.Idle

    /**
     * True when another surface is sending or listening again, so [h] must not start
     * one. Only a recording can be taken over ([start] cancels it); a send in flight
     * cannot. Reads state directly so a surface can ask without starting anything.
     */
    fun isBusyElsewhere(h: DictationHost): Boolean =
        host != null && host !== h && writing

    /**
     * Stop waiting on the AI. Only while [DictationState.Processing] offers it, and
     * only for the surface that started the session.
     */
    fun sendNow(h: DictationHost) {
        if (host !== h) return
        if ((state as? DictationState.Processing)?.canSend == true) sendTap?.complete(Unit)
    }

    /**
     * End the phone's listening in [DictationState.SayAgain]. Only for the surface that
     * owns the session, like [sendNow].
     */
    fun finishSayingAgain(h: DictationHost) {
        if (host !== h || state != DictationState.SayAgain) return
        stopListening?.invoke()
    }

    /** Refresh where the words are going, mid-recording. Only for the surface that owns the session, so a late refresh can't overwrite somebody else's. */
    fun updateContext(h: DictationHost, ctx: FieldContext?) {
        if (host !== h || state !is DictationState.Recording) return
        context = ctx
    }

    /**
     * Turn the current recording into an edit of [target], or back into plain dictation
     * when it is null. Only during a recording, and only for the surface that owns it.
     */
    fun setEditTarget(h: DictationHost, target: EditTarget?) {
        // State is checked before host, so outside a recording nothing changes, whoever asks.
        val rec = state as? DictationState.Recording ?: return
        if (host !== h) return
        editTarget = target
        setState(rec.copy(edit = target?.kind))
    }

    /**
     * [pushToTalk] marks a recording held down rather than tapped.
     */
    fun start(h: DictationHost, ctx: FieldContext?, pushToTalk: Boolean = false): Boolean {
        // A new dictation never starts over a send still in flight: it would hear, then
        // type, then hear, then type. Escaping into a fresher attempt is what Cancel is for.
        if (host != null && host !== h) {
            // cancel() and dismissError() run while host is still the other surface, so that
            // surface is the one told Idle and whose error recording is shelved. Ownership moves
            // to h only below.
            when (state) {
                // Another surface is mid-pass. Let it finish.
                is DictationState.Processing, DictationState.SayAgain -> return false
                // They were mid-phrase: that recording is over. End it and reuse the mic.
                is DictationState.Recording -> cancel()
                is DictationState.Error -> dismissError()
                DictationState.Idle -> Unit
            }
        } else if (host === h) {
            when (state) {
                // Our own pass is in flight: a second one would hear, and then type, alongside it.
                is DictationState.Recording, is DictationState.Processing, DictationState.SayAgain -> return false
                is DictationState.Error -> dismissError()
                DictationState.Idle -> Unit
            }
        }
        // Locked: no microphone and no network.
        if (!licensing.unlocked) {
            LicenseGate.openUnlock(app)
            return false
        }
        // Taken before the checks that follow, because setState notifies only the current host. An
        // Error raised below must reach h, not the previous owner.
        host = h
        context = ctx
        pending = null
        editTarget = null
        // Check before recording, so speech isn't recorded only to be refused.
        if (SpendCap.level(usage.thisMonth().costUsd, settings.spendCapUsd) == SpendCap.Level.STOP) {
            setState(DictationState.Error("You've reached this month's ${usd(settings.spendCapUsd)} limit. Raise it in Utter's Settings.", canRetry = false, needsSetup = true))
            return false
        }
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            setState(DictationState.Error("Open Utter and allow the microphone first.", canRetry = false, needsSetup = true))
            return false
        }
        if (!settings.aiReady) {
            setState(DictationState.Error(settings.aiSetupMessage, canRetry = false, needsSetup = true))
            return false
        }
        try {
            recorder.start()
        } catch (e: Exception) {
            // Another app holds the microphone, or permission was revoked between the
            // check above and now. Say so, instead of an empty circle with no explanation.
            setState(DictationState.Error("Couldn't open the microphone. Is another app using it?", canRetry = false))
            return false
        }
        setState(DictationState.Recording(pushToTalk = pushToTalk))
        // Once, on the trial's last day.
        if (licensing.takeLastDayNote()) {
            h.onNote("Last day of your Utter trial", "Buy") { LicenseGate.openBuy(app) }
        }
        trace = SpeechCheck.Trace()
        pollJob = scope.launch { pollLevels() }
        return true
    }

    /**
     * While recording, so the circle can breathe, and so silence or the length limit
     * can end the recording on its own.
     */
    private suspend fun pollLevels() {
        // autoStopSeconds in ms; for example 3 s gives 3000.
        val silence = SilenceDetector(settings.autoStopSeconds * 1000L)
        while (scope.isActive && recorder.isRecording) {
            val amp = recorder.level()
            host?.onDictationLevel(amp)
            val elapsed = recorder.elapsedMs()
            trace.add(amp, elapsed)
            // MAX_RECORDING_MS is 600_000 ms, ten minutes. stop() cancels this very job, so break
            // leaves at once instead of waiting for the next suspension.
            if (elapsed >= MAX_RECORDING_MS || silence.update(amp, elapsed)) {
                stop()
                break
            }
            // About 20 level readings a second.
            delay(50)
        }
    }

    fun stop() {
        if (state !is DictationState.Recording) return
        // Taken before recorder.stop and the file read, so their time counts toward the latency
        // shown.
        val tapped = System.nanoTime()
        pollJob?.cancel()
        val rec = recorder.stop()
        // Too short to be speech: a stray tap shouldn't cost a network call.
        if (rec == null || rec.durationMs < MIN_RECORDING_MS) {
            setState(DictationState.Idle)
            return
        }
        // Android muting the microphone produces perfect silence rather than an error.
        if (rec.peakAmplitude == 0 && rec.durationMs > 1_200) {
            setState(DictationState.Error(
                "Android muted the microphone. Check the mic toggle in Quick Settings, or use the Utter keyboard.",
                canRetry = false))
            return
        }
        // Nothing but silence: don't spend a call on it. Longer recordings are still kept in history.
        val summary = trace.summary()
        // A null summary means there was nothing to judge, and the recording is sent.
        if (summary != null && !summary.hasSpeech) {
            // Only silent clips of 2 s or more are kept; shorter ones are just dropped.
            if (rec.durationMs >= KEEP_SILENT_MS) {
                val audio = rec.file.readBytes()
                val ext = if (rec.mimeType == "audio/aac") "aac" else "ogg"
                // Captured now, since context is replaced by the next start.
                val appLabel = context?.appLabel ?: ""
                scope.launch(Dispatchers.IO) {
                    // Saving is a courtesy: with no room left it must fail quietly.
                    runCatching {
                        val ts = System.currentTimeMillis()
                        val f = history.unsentFileFor(ts, ext)
                        f.writeBytes(audio)
                        history.add(HistoryEntry(ts, "", appLabel, rec.durationMs / 1000.0, 0.0, "",
                            unsentAudio = f.absolutePath,
                            error = "Utter didn't hear speech in this one, so it wasn't sent."))
                    }
                }
            }
            setState(DictationState.Error("Didn't hear any speech. Try again.", canRetry = false))
            return
        }
        val bytes = rec.file.readBytes()
        val mime = rec.mimeType
        val dur = rec.durationMs
        val target = editTarget
        // How long the speech lasted, to tell a hallucination from a fair answer.
        val spanMs = summary?.spanMs
        // The context is frozen into Pending, so a later updateContext or new start can't change
        // where this reply belongs.
        pending = Pending(bytes, mime, dur, context, target, spanMs).also { p ->
            // Timed from the tap on stop, not from here.
            p.askedAt = tapped
        }
        // Cleared so the next recording starts as plain dictation.
        editTarget = null
        send()
    }

    fun retry(h: DictationHost) {
        val p = pending ?: return
        // Never stack a second send on one in flight.
        if (writing) return
        // Whoever retries takes the session; send() ties the reply to this host.
        host = h
        // Each attempt is timed from its own tap.
        p.askedAt = System.nanoTime()
        send()
    }

    /** "Stop waiting." The reply that was on its way is dropped rather than typed. */
    fun cancel() {
        pollJob?.cancel()
        when (state) {
            is DictationState.Processing, DictationState.SayAgain -> {
                // The flag goes up before the abort, so whatever the send returns is dropped by
                // the check in send(). Because keep() then reads false, transcribe also skips the
                // history entry.
                pending?.cancelled = true
                activeClient?.abort()   // cut the connection, not just stop waiting on it
                sendJob?.cancel()
                // A cancelled send's kept recording is deleted. Only an Error is shelved to
                // history.
                pending?.saved?.let { f -> scope.launch(Dispatchers.IO) { f.delete() } }
            }
            is DictationState.Error -> shelvePending()
            else -> Unit
        }
        // Always called, whatever the state was, so the mic is released.
        recorder.cancel()
        pending = null
        editTarget = null
        setState(DictationState.Idle)
    }

    /**
     * Clear the error and keep its recording in history as unsent, so the words
     * aren't lost.
     */
    fun dismissError() {
        if (state !is DictationState.Error) return
        shelvePending()
        setState(DictationState.Idle)
    }

    private fun shelvePending() {
        val p = pending ?: return
        // Cleared before the IO job starts, so a second dismiss or cancel can't shelve the same
        // recording twice.
        pending = null
        scope.launch(Dispatchers.IO) {
            runCatching {
                saveRecording(p)?.let { f ->
                    history.add(HistoryEntry(p.time, p.rejectedText, p.ctx?.appLabel ?: "",
                        p.durationMs / 1000.0, 0.0, "", unsentAudio = f.absolutePath, error = p.lastError))
                }
            }
        }
    }

    /** Write the recording to disk once, reusing the file while it still exists. Null if it couldn't be written. */
    private fun saveRecording(p: Pending): File? = synchronized(p) {
        // A file deleted since it was saved is written again.
        p.saved?.let { if (it.exists()) return it }
        val f = runCatching {
            val f = history.unsentFileFor(p.time, p.ext)
            f.writeBytes(p.audio)
            f
        }.getOrNull()
        // Null on failure, so the next call tries to write it again.
        p.saved = f
        return f
    }

    /** The dictation is settled: delete its kept recording. */
    private fun dropSaved(p: Pending) {
        p.done = true
        val f = p.saved ?: return
        p.saved = null
        scope.launch(Dispatchers.IO) { f.delete() }
    }

    private fun send() {
        val p = pending ?: return
        // Always starts with canSend false, so sendNow does nothing until a Processing with
        // canSend true is set.
        setState(DictationState.Processing(canSend = false))
        // The surface this send belongs to.
        val h = this.host
        val tap = CompletableDeferred<Unit>()
        sendTap = tap
        sendJob = send(p, h, tap)
    }

    /**
     * The dictation session: the race between what Gemini wrote and what the phone heard.
     */
    private fun send(pending: Pending, h: DictationHost?, tap: CompletableDeferred<Unit>): Job {
        return scope.launch {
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
            // Cleared only if it is still this send's tap; a newer send's tap stays.
            if (sendTap === tap) sendTap = null
            // A reply to a cancelled send, or for a surface that has since taken over, is dropped.
            if (pending.cancelled || this@DictationController.host !== h) return@launch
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
                if (pending.cancelled || this@DictationController.host !== h) return@launch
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

    /**
     * Save the recording of [p], then drop the saved file again if the dictation was cancelled or
     * is already done.
     */
    private fun prefetch(p: Pending) {
        saveRecording(p)
        // The recording is always saved first, then dropped right away if no longer needed.
        if (p.cancelled || p.done) dropSaved(p)
    }

    /**
     * The cloud pass as one step of the race. runCatching makes a failure come back as an ordinary
     * result instead of escaping into the race.
     */
    private fun askGemini(pending: Pending, saved: () -> HistoryEntry?): Result<Outcome> = runCatching {
        // Passing the check as a lambda rather than a value means each call reads cancellation and the
        // saved entry as they stand at that moment.
        transcribe(
            pending.audio, pending.mime, pending.durationMs, pending.ctx,
            pending.askedAt, {
                // Still wanted only while not cancelled and no phone entry has been saved yet.
                !pending.cancelled && saved() == null
            }, pending.edit, pending.speechSpanMs,
        )
    }

    /**
     * The phone's pass over the recording as one step of the race. A blank transcript yields null.
     */
    private suspend fun hearOnPhone(pending: Pending, language: String, testing: Boolean): Result<String?> =
        runCatching {
            // The marker file counts only when testing. It forces the failure path so that
            // phoneWhy and the log line can be exercised.
            if (testing && File(app.filesDir, "test-phone-fails").exists())
                throw PhoneSpeechException("the on-phone voice model refused the recording (test)")
            PhoneSpeech.transcribe(app, pending.audio, language)
        }.onFailure {
            Log.d("Utter", "phone backup failed: ${it.message}")
        }.map { it.takeIf { it.isNotBlank() } }

    /**
     * Waits a second, then offers Send on a still-running processing state.
     */
    private suspend fun offerQuickVoice() {
        // If the calling coroutine is cancelled during this wait, the state is never changed.
        delay(SEND_OFFER_AFTER_MS)
        // Only a dictation that is still processing gets the offer.
        if (state is DictationState.Processing) setState(DictationState.Processing(canSend = true))
    }

    /**
     * Listens again live on the phone. A failure is handed to [onProblem] and yields null, as
     * does a blank transcript.
     */
    private suspend fun listenLive(language: String, testAudio: ByteArray?, onProblem: (String?) -> Unit): String? {
        return runCatching {
            PhoneSpeech.listen(
                app, language,
                { level: Float -> host?.onDictationLevel(level) },
                { stop -> stopListening = stop },
                testAudio = testAudio,
            )
        }.onFailure {
            onProblem(it.message)
            Log.d("Utter", "saying it again failed: ${it.message}")
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * Apply the better outcome to [e]: update its transcript, cost, model and tier; all other
     * fields stay as they are.
     */
    private fun replaceInHistory(e: HistoryEntry, better: Outcome) {
        // Latency, error and unsent-audio fields keep their old values.
        history.update(e.copy(
            text = better.text,
            costUsd = better.costUsd,
            model = better.model,
            tier = better.tier,
        ))
    }


    private fun setState(s: DictationState) {
        state = s
        host?.onDictationState(s)
    }

    /** Everything [transcribe] learned. */
    private class Outcome(
        val text: String,
        val model: String,
        val costUsd: Double,
        val latencyMs: Long,
        val tier: String,
        /** Set when the words were heard on the phone because the AI was unreachable, or typed as heard without tidying. Said once, after the words land. */
        val note: String? = null,
    )

    private class Pending(
        val audio: ByteArray,
        val mime: String,
        val durationMs: Long,
        val ctx: FieldContext?,
        /** What is being edited, if anything. A retry asks about the same text. */
        val edit: EditTarget? = null,
        /** How long speech lasted in the recording, if it was measured. */
        val speechSpanMs: Long? = null,
    ) {
        val time: Long = System.currentTimeMillis()
        val ext: String get() = if (mime == "audio/aac") "aac" else "ogg"
        var lastError: String = ""
        /** Set by [cancel]: whatever reply arrives afterwards is dropped. */
        @Volatile var cancelled = false
        /** The recording as written to disk, if it was. */
        @Volatile var saved: File? = null
        /** Set once the dictation is settled. */
        @Volatile var done = false
        /** Stamped when the mic stopped, so latency counts from the tap on stop. */
        var askedAt: Long = System.nanoTime()
        /** The words the AI wrote but Utter refused to type. Empty otherwise. */
        var rejectedText: String = ""
    }

    private class TooManyWords(val text: String) : GeminiException(
        "Gemini wrote more than you said, so Utter didn't type it. Tap to try again.", retryable = true)

    private fun land(p: Pending, result: Result<Outcome>) {
        result.fold(
            onSuccess = { out ->
                pending = null
                dropSaved(p)        // the words are delivered; the kept recording is no longer needed
                warnIfNearCap()
                when {
                    // An edit that comes back empty is a failed change, not silence.
                    out.text.isEmpty() && p.edit != null -> setState(DictationState.Error("Couldn't make that change. Try saying it another way.", canRetry = false))
                    out.text.isEmpty() -> setState(DictationState.Error("Didn't catch any words. Try again.", canRetry = false))
                    p.edit != null -> {
                        // Idle is set before the text is handed over, so the surface already sees
                        // the session as ended when it types.
                        setState(DictationState.Idle)
                        host?.onEditResult(p.edit, out.text)
                    }
                    else -> {
                        setState(DictationState.Idle)
                        host?.onDictationResult(out.text)
                    }
                }
                // Said after the words land.
                if (out.text.isNotEmpty()) out.note?.let { host?.onNote(it) }
            },
            onFailure = { e ->
                // Keep the recording for a retry, so talking never has to be redone.
                val ge = e as? GeminiException
                val msg = ge?.message ?: "Something went wrong: ${e.message}"
                p.lastError = msg
                p.rejectedText = (e as? TooManyWords)?.text ?: ""
                setState(DictationState.Error(msg, canRetry = ge?.retryable != false))
            },
        )
    }

    /**
     * Type what the phone's own voice typing heard, in place of the AI's answer, and
     * log it in history under [PHONE_MODEL]. [why] is null when the user tapped for it.
     */
    private suspend fun deliverFromPhone(p: Pending, raw: String, why: String?): HistoryEntry {
        val text = PhoneText.tidy(raw, dictionary.all())
        pending = null
        dropSaved(p)
        // Nanoseconds to ms; for example 2_500_000_000 ns gives 2500 ms.
        val ms = (System.nanoTime() - p.askedAt) / 1_000_000
        val entry = HistoryEntry(System.currentTimeMillis(), text, p.ctx?.appLabel ?: "",
            p.durationMs / 1000.0, 0.0, PHONE_MODEL, ms, "")
        withContext(Dispatchers.IO) { history.add(entry) }
        Log.d("Utter", "phone backup used after $ms ms: ${why ?: "\u27a4 tapped"}")
        setState(DictationState.Idle)
        host?.onDictationResult(text)
        if (why != null) {
            Toast.makeText(app, "$why, so your phone's voice typing wrote this.", Toast.LENGTH_SHORT).show()
        }
        return entry
    }

    /**
     * Send a recording kept in history again, update its history entry with the new transcript,
     * clear its unsent audio and error, and delete the audio file. Returns its words; nothing is typed.
     */
    suspend fun resend(entry: HistoryEntry): String = withContext(Dispatchers.IO) {
        val path = entry.unsentAudio.ifEmpty { throw GeminiException("This recording wasn't kept.", retryable = false) }
        val f = File(path)
        // Any extension other than aac is sent as ogg.
        val mime = if (f.extension == "aac") "audio/aac" else "audio/ogg"
        // keep is always false, so transcribe writes no new history entry for a resend. Seconds
        // become milliseconds here, so 2.5 becomes 2500. If this call throws, the entry keeps its
        // saved audio.
        val outcome = transcribe(f.readBytes(), mime, (entry.seconds * 1000).toLong(),
            FieldContext(appLabel = entry.app.ifBlank { null }), System.nanoTime(), { false })
        // An empty transcript is stored as a placeholder, but the empty text is still returned.
        history.update(entry.copy(
            text = outcome.text.ifEmpty { "(no words heard)" }, costUsd = outcome.costUsd,
            model = outcome.model, latencyMs = outcome.latencyMs, tier = outcome.tier,
            error = "", unsentAudio = "",
        ))
        // The file is deleted only after the history update.
        f.delete()
        outcome.text
    }

    /**
     * Send one recording to the AI and return what to type. Runs off the main thread.
     * Takes the recording and its context as arguments rather than reading shared
     * fields, so a newer recording cannot lend it the wrong app or field.
     */
    private fun transcribe(audio: ByteArray, mime: String, durationMs: Long, ctx: FieldContext?, askedAt: Long, keep: () -> Boolean, edit: EditTarget? = null, speechSpanMs: Long? = null): Outcome {
        // Editing needs an online AI: hearing on the phone can't rewrite text.
        if (edit != null && settings.hearOnDevice && !settings.onlineAiReady) throw GeminiException(
            "Editing by voice needs an online AI. Add one on Utter's Setup tab.", retryable = false)
        val online = settings.aiClient()
        // Hearing on the phone is handed the online AI too, when one is ready.
        var client: AiClient = if (settings.hearOnDevice) local.ai(online.takeIf { settings.onlineAiReady }) else online
        // Kept so a cancel can abort the call in flight.
        activeClient = client
        try {
        val setup = settings.setupFor(ctx?.packageName)
        val eff = Effective.resolve(settings, ctx?.packageName)
        val snips = snippets.all()
        // Hand the AI the field's context only if the user hasn't turned it off.
        val ctxForPrompt = if (settings.useContext) ctx else ctx?.let { it.copy(hint = null, before = null, after = null) }
        val system = if (edit != null) Prompt.editor(setup.bullet, dictionary.all(),
            setup.commands)
        else Prompt.system(eff.style, setup.bullet, eff.language, dictionary.all(), snips,
            rules = setup.rules, commands = setup.commands)
        val user = if (edit != null) Prompt.editUser(edit.text, ctxForPrompt, eff.note)
            else Prompt.user(ctxForPrompt, eff.note)
        val kb = audio.size / 1024
        Log.d("Utter", "sending $kb KB, +${(System.nanoTime() - askedAt) / 1_000_000} ms after stop")
        val hint = Prompt.sttHint(dictionary.all())
        val durSec = durationMs / 1000.0
        fun ask(a: AiClient) = a.transcribe(system, user, audio, mime, durSec, hint)
        // Try the chosen AI; a retryable failure online gets one more go after a pause.
        var r: GeminiResult? = null
        var firstFailure: GeminiException? = null
        try {
            r = ask(client)
        } catch (e: GeminiException) {
            firstFailure = e
            // A cancel is final.
            if (e.message == "Cancelled.") throw e
            if (e.retryable && client !is LocalAi) {
                Log.d("Utter", "online AI failed (${e.message}); trying once more")
                // Blocks this IO thread for 3 s. This is the only retry: one pause, one more call.
                Thread.sleep(RETRY_AFTER_MS)
                try {
                    r = ask(client)
                } catch (e2: GeminiException) {
                    // The second failure replaces the first, so the error shown is the latest one.
                    firstFailure = e2
                }
            }
        }
        // Still nothing: hear it on the phone instead, if the local backup is on and
        // ready. Never for an edit, and never when the failure isn't worth retrying.
        var failSafe: String? = null
        val out: GeminiResult = r ?: run {
            // r is null only when a GeminiException was caught: ask either returns or throws, and
            // any other exception leaves transcribe before this point. So firstFailure is always
            // set here.
            val failure = firstFailure!!
            val backup = local.takeIf {
                // The backup is only for a retryable failure, on plain dictation, when the phone
                // wasn't already the chosen AI and it is ready.
                failure.retryable && edit == null && !settings.hearOnDevice && settings.localBackup && it.hearing.ready
            }?.ai(null) ?: throw failure
            // Built before client is swapped, so the label names the AI that failed, not the backup.
            failSafe = "${client.label} couldn't be reached, so this was heard on your phone."
            client = backup
            activeClient = backup
            Log.d("Utter", "online AI failed (${failure.message}); heard on the phone instead")
            ask(backup)
        }
        // Heard on the phone and typed without tidying: say so. An edit can't be made that way at all.
        val localAi = client as? LocalAi
        // An edit heard offline can't be made, so it fails as retryable rather than typing the raw
        // words.
        if (localAi != null && localAi.wroteOffline && edit != null) throw GeminiException(
            "Couldn't reach your AI to make that change.", retryable = true)
        // A failSafe already set by the backup takes priority over the offline note.
        if (localAi != null && localAi.wroteOffline && failSafe == null) failSafe =
            "Offline: typed as heard, without tidying up."
        val ms = (System.nanoTime() - askedAt) / 1_000_000
        Log.d("Utter", "reply in $ms ms (${out.model}, ${out.serviceTier.ifEmpty { "tier?" }})")
        val heard = OutputCleaner.clean(out.text, setup.bullet)
        var text = heard
        if (edit == null) text = Markers.apply(text, snips)
        // More words than the speech could hold means the AI made them up. Refuse to type them.
        // Editing is exempt: a shorter or reworded text is what was asked for.
        val cost = out.cost()
        // The check uses heard, not text, so words added by Markers.apply don't count against the
        // speech. With no measured span (null), nothing is refused.
        if (edit == null && speechSpanMs != null && !SpeechCheck.plausible(heard, speechSpanMs)) {
            // Still counted: the call was billed whether or not its words were kept.
            usage.record(0, durSec, cost, out.model, out.usage)
            Log.d("Utter", "rejected ${SpeechCheck.countWords(heard)} words for ${speechSpanMs} ms of speech")
            throw TooManyWords(heard)
        }
        // Counted here, and not in land(): a send that outlived its surface still cost money.
        usage.record(countWords(text), durSec, cost, out.model, out.usage)
        if (text.isNotEmpty() && keep()) history.add(HistoryEntry(
            System.currentTimeMillis(), text, ctx?.appLabel ?: "", durSec,
            costUsd = cost, model = out.model, latencyMs = ms, tier = out.serviceTier,
        ))
        return Outcome(text, out.model, cost, ms, out.serviceTier, failSafe)
        } finally {
            // Only if still ours: a cancel may already have dropped it.
            if (activeClient === client) activeClient = null
        }
    }

    /** Warn once a month when spending nears the cap. */
    private fun warnIfNearCap() {
        // A cap of zero or less means no cap, and so no warning.
        val cap = settings.spendCapUsd
        if (cap <= 0) return   // no cap set
        // The first seven characters of the ISO date keep year and month, so the warning shows at
        // most once per calendar month.
        val month = LocalDate.now().toString().take(7)
        if (settings.capWarnedMonth == month) return
        // Any level past OK warns, including STOP.
        if (SpendCap.level(usage.thisMonth().costUsd, cap) != SpendCap.Level.OK) {
            settings.capWarnedMonth = month
            Toast.makeText(app, "Utter has used 80% of this month's ${usd(cap)} limit.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Locale.US keeps the decimal point; for example 5.0 becomes "$5.00".
     */
    private fun usd(v: Double) = "$%.2f".format(Locale.US, v)
}
