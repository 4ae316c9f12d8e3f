package com.dalteria.utter.core

import java.io.IOException

/** An AI backend that answers text prompts and transcribes audio. */
interface AiClient {
  /** What the picker shows on the button. */
  val label: String

  /** Ask the model a plain question, no file. */
  @Throws(GeminiException::class, IOException::class, InterruptedException::class)
  fun generate(system: String, userText: String): GeminiResult

  /** Probe that the key/URL work. Returns an error message, or null if fine. */
  fun check(): String?

  /**
   * @param hint optional extra text for the transcription; empty by default.
   */
  @Throws(GeminiException::class, IOException::class, InterruptedException::class)
  fun transcribe(
    system: String,
    userText: String,
    audio: ByteArray,
    mimeType: String,
    audioSeconds: Double,
    hint: String = ""
  ): GeminiResult

  /** Cancel the in-flight request, if any. */
  fun abort()
}
