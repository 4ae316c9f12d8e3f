package com.dalteria.utter.core

import java.io.File

/** Delete the audio of a cancelled dictation. */
internal suspend fun deleteCancelledAudio(f: File) { f.delete() }
