/*
 * Streams a URL into a named file, reporting the bytes received after each read, and returns the
 * file, or null with no partial file left behind.
 */
package com.lorsavel.music

import java.io.File

object Downloader {
    fun download(url: String, dir: File, name: String, progress: (Long, Long) -> Unit): File? {
        val out = File(dir, name)
        return try {
            val conn = Http.open(url)
            conn.inputStream.use { input ->
                out.outputStream().use { output ->
                    val buf = ByteArray(65536)
                    var received = 0L
                    var n = input.read(buf)
                    while (n >= 0) {
                        output.write(buf, 0, n)
                        received += n
                        // The total is the connection's content length, which is -1 when the
                        // server sends none.
                        progress(received, conn.contentLengthLong)
                        n = input.read(buf)
                    }
                }
            }
            out
        } catch (e: Exception) {
            out.delete()
            null
        }
    }
}
