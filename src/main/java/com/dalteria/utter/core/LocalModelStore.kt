package com.dalteria.utter.core

import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Downloads, verifies, and keeps track of on-device models. Each model lives in its own folder under [dir], holding its files plus a DONE marker written only after every file has
 * arrived and verified.
 */
class LocalModelStore(private val dir: File) {
  fun folder(m: LocalModel) = File(dir, m.id)

  fun file(m: LocalModel, name: String) = File(folder(m), name)

  /** True when every file of the model is present and complete. */
  fun installed(m: LocalModel): Boolean = File(folder(m), DONE).exists() && m.files.all { file(m, it.name).length() == it.bytes }

  fun installedModels(): List<LocalModel> = LocalModels.ALL.filter(::installed)

  /** Bytes of the model on disk so far, including finished files and partial ones. */
  fun downloadedBytes(m: LocalModel): Long = m.files.sumOf { f ->
    val done = file(m, f.name)
    when {
      done.exists() -> done.length()
      File(done.path + ".part").exists() -> File(done.path + ".part").length()
      else -> 0L
    }
  }

  fun delete(m: LocalModel) {
    folder(m).deleteRecursively()
  }

  /**
   * Downloads any missing files, resuming partial downloads, and verifies each with its checksum.
   * Calls [progress] with cumulative bytes downloaded; checks [cancelled] between reads. Throws on error.
   */
  fun download(m: LocalModel, progress: (Long) -> Unit, cancelled: () -> Boolean) {
    folder(m).mkdirs()
    // Removing the marker first means an interrupted or failed run never leaves the model looking
    // installed.
    File(folder(m), DONE).delete()
    var done = 0L
    for (f in m.files) {
      val target = file(m, f.name)
      if (target.length() == f.bytes) {
        done += f.bytes
        progress(done)
        continue
      }
      val part = File(target.path + ".part")
      fetch(m.url(f), part, f.bytes, { n -> progress(done + n) }, cancelled)
      // Cancelling returns without error or marker and keeps the .part file so the next call
      // resumes from it.
      if (cancelled()) return
      if (part.length() != f.bytes) error("The download of ${m.name} was cut short. Try again.")
      // An empty checksum skips verification; a mismatch deletes the part so the retry starts
      // fresh.
      if (f.sha256.isNotEmpty() && sha256(part) != f.sha256) {
        part.delete()
        error("${m.name} didn't download correctly. Try again.")
      }
      // Clears any wrong-sized leftover so the rename can take its place.
      target.delete()
      if (!part.renameTo(target)) error("Couldn't save ${m.name}.")
      done += f.bytes
    }
    File(folder(m), DONE).writeText("ok")
  }

  /** Fetches one file to [part], resuming from its size. Follows up to five redirects by hand. */
  private fun fetch(url: String, part: File, total: Long, progress: (Long) -> Unit, cancelled: () -> Boolean) {
    var start = if (part.exists()) part.length() else 0L
    if (start > total) {
      part.delete()
      start = 0L
    }
    if (start == total) return
    var current = url
    var conn: HttpURLConnection
    var code: Int
    var hops = 0
    while (true) {
      conn = (URL(current).openConnection() as HttpURLConnection).apply {
        instanceFollowRedirects = false
        connectTimeout = 15000
        readTimeout = 30000
        if (start > 0) setRequestProperty("Range", "bytes=$start-")
      }
      code = conn.responseCode
      // hops++ < 5 allows five redirects; a sixth 3xx falls through and fails the 200/206 check.
      if (code in 300..399 && hops++ < 5) {
        // Location may be relative, so it is resolved against the URL that returned it.
        current = URL(URL(current), conn.getHeaderField("Location")).toString()
        conn.disconnect()
        continue
      }
      break
    }
    // A 200 reply to a ranged request carries the whole file, so writing restarts at byte 0 and
    // the stale part is truncated below.
    if (code == 200 && start > 0) start = 0 // server ignored the Range header; start over
    if (code != 200 && code != 206) {
      conn.disconnect()
      error("Couldn't download the model (error $code). Try again later.")
    }
    try {
      RandomAccessFile(part, "rw").use { out ->
        out.setLength(start)
        out.seek(start)
        conn.inputStream.use { input ->
          val buf = ByteArray(65536)
          var got = start
          var lastReport = 0L
          while (true) {
            if (cancelled()) break
            val n = input.read(buf)
            if (n < 0) {
              progress(got)
              break
            }
            out.write(buf, 0, n)
            got += n
            // With 64 KiB reads, progress fires about every 16 reads (1,000,000 bytes).
            if (got - lastReport >= 1_000_000) {
              lastReport = got
              progress(got)
            }
          }
        }
      }
    } finally {
      conn.disconnect()
    }
  }

  private fun sha256(f: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    f.inputStream().use { input ->
      val buf = ByteArray(65536)
      while (true) {
        val n = input.read(buf)
        if (n < 0) break
        md.update(buf, 0, n)
      }
    }
    // Lowercase hex, 64 characters, so expected checksums must match that form.
    return md.digest().joinToString("") { "%02x".format(it) }
  }

  companion object {
    private const val DONE = ".complete"
  }
}
