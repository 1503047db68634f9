package com.lorsavel.music

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Both clients' GET requests; a service's error code is thrown. */
object Http {
    fun open(url: String, cookie: String = "") =
        (URL(url).openConnection() as HttpURLConnection).apply { setRequestProperty("Cookie", cookie) }

    fun json(url: String, cookie: String = "") = JSONObject(open(url, cookie).inputStream.reader().readText()).also {
        if (it.optInt("code", 200) !in setOf(0, 200)) throw IOException(it.optString("msg"))
    }

    fun q(s: String): String = URLEncoder.encode(s, "UTF-8")
}

/** The array under key; empty when the service leaves it out (no results). */
fun JSONObject.list(key: String) = optJSONArray(key) ?: JSONArray()

fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

/** null for a missing, null or empty value. */
fun JSONObject?.text(key: String) = this?.takeUnless { it.isNull(key) }?.optString(key)?.ifEmpty { null }
