/*
 * Opens connections with an optional Cookie header, parses whole responses as JSON objects, and
 * adds JSON readers that tolerate null.
 */
package com.lorsavel.music

import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object Http {
    fun open(url: String, cookie: String = "") = URL(url).openConnection().apply { setRequestProperty("Cookie", cookie) }

    fun json(url: String, cookie: String = "") = JSONObject(open(url, cookie).inputStream.reader().readText())

    fun q(s: String): String = URLEncoder.encode(s, "UTF-8")
}

fun JSONObject.list(key: String) = optJSONArray(key) ?: JSONArray()

fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

/**
 * Gives null for a null object, a missing or JSON-null key, or an empty string, so {"url":null}
 * and {"url":""} both give null.
 */
fun JSONObject?.text(key: String) = this?.takeUnless { it.isNull(key) }?.optString(key)?.ifEmpty { null }
