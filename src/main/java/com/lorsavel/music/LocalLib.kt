/*
 * Lists a folder's audio files as JSON track records, taking artist and title from the file name,
 * and reads the lyrics file stored beside a track.
 */
package com.lorsavel.music

import android.content.Context
import java.io.File
import org.json.JSONObject

object LocalLib {
    fun musicDir(context: Context) = File(context.filesDir, "music").apply { mkdirs() }

    fun scan(context: Context, dir: String) = File(dir).listFiles().orEmpty()
        .filter { it.extension.lowercase() in setOf("mp3", "flac", "m4a", "aac", "ogg", "wav") }.sorted().map {
            // With limit 2, only the first " - " splits: "A - B - C.mp3" gives artist "A" and
            // title "B - C", and a name with no separator gives artist "".
            val parts = it.nameWithoutExtension.split(" - ", limit = 2)
            JSONObject().put("path", it.path).put("name", it.name).put("size", it.length())
                .put("title", parts.last()).put("artist", if (parts.size > 1) parts[0] else "")
        }

    fun readLrc(path: String) = File(path.substringBeforeLast(".") + ".lrc").takeIf { it.isFile }?.readText()
}
