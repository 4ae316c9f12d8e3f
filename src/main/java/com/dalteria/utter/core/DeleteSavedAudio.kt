package com.dalteria.utter.core

import java.io.File

/**
 * Remove a dictation's saved audio file from disk. A missing file is fine.
 */
internal suspend fun deleteSavedAudio(f: File) { f.delete() }
