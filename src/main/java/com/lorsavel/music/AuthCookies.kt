/*
 * Reads the WebView cookie jar at each service's API address, decides whether a login exists from
 * the session cookie, and logs out by expiring every cookie stored there.
 */
package com.lorsavel.music

import android.webkit.CookieManager

object AuthCookies {
    fun neCookies(cm: CookieManager) = cm.getCookie(Netease.api) ?: ""
    fun qqCookies(cm: CookieManager) = cm.getCookie(QQMusic.api) ?: ""

    // Only a value is a login: a cleared cookie may stay, empty.
    fun neLoggedIn(cookies: String) = Regex("(^|; *)MUSIC_U=[^;]").containsMatchIn(cookies)
    fun qqLoggedIn(cookies: String) = Regex("(^|; *)qqmusic_key=[^;]").containsMatchIn(cookies)

    fun clearNe(cm: CookieManager) = clear(cm, Netease.api)
    fun clearQq(cm: CookieManager) = clear(cm, QQMusic.api)
    /**
     * Each "name=value" pair is rewritten as "name=; Max-Age=0" so the jar drops it; a null jar
     * string does nothing.
     */
    private fun clear(cm: CookieManager, url: String) = cm.getCookie(url)?.split("; ")
        ?.forEach { cm.setCookie(url, it.substringBefore("=") + "=; Max-Age=0") }
}
