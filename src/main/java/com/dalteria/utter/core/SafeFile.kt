package com.dalteria.utter.core

import android.util.AtomicFile
import java.io.File
import java.io.IOException

/**
 * Reads and writes small text files through [AtomicFile], so a failed write
 * leaves the previous file intact rather than a torn one.
 */
internal object SafeFile {

    /** The file's text, or null when it doesn't exist or can't be read. */
    fun read(file: File): String? = try {
        // Any read or decode failure counts as a missing file, so callers get null instead of an
        // exception.
        val store = AtomicFile(file)
        if (store.baseFile.exists()) store.readFully().decodeToString() else null
    } catch (e: Exception) {
        null
    }

    /** Write `text` so a crash can't leave it half-written. */
    @Throws(IOException::class)
    fun write(file: File, text: String) {
        val store = AtomicFile(file)
        val stream = store.startWrite()
        try {
            stream.write(text.encodeToByteArray())
            store.finishWrite(stream)
        } catch (e: Exception) {
            // failWrite discards the unfinished write, so the file keeps its last complete
            // content; the exception still reaches the caller.
            store.failWrite(stream)
            throw e
        }
    }

    /** Moves [file] aside under a timestamped name, so it is kept rather than overwritten. */
    fun quarantine(file: File) {
        // The timestamp keeps earlier set-aside copies from being replaced. A failed rename is
        // ignored.
        if (file.exists()) file.renameTo(File(file.parentFile, "${file.name}.unreadable-${System.currentTimeMillis()}"))
    }
}
