/*
 * Builds NetEase request paths, fetches them as JSON and returns the song, artist, playlist, link
 * and lyric parts a caller needs; calls that need a login pass the session cookie.
 */
package com.lorsavel.music

import org.json.JSONArray
import org.json.JSONObject

/** NetEase Cloud Music's web API at the setting `netease.api`. */
object Netease {
    /**
     * Read on every access, so a changed property applies to the next request.
     */
    val api: String get() = System.getProperty("netease.api", "https://music.163.com")

    private fun get(path: String, cookie: String = "") = Http.json(api + path, cookie)

    /**
     * Pages count from 1 with a default size of 30: page 2 with limit 1 gives offset 1, the second
     * match.
     */
    fun search(kw: String, page: Int, limit: Int?) = get("/api/search/get/web?type=1&s=${Http.q(kw)}&limit=${limit ?: 30}" +
        "&offset=${(page - 1) * (limit ?: 30)}").getJSONObject("result").list("songs")

    fun artists(kw: String, limit: Int?) =
        get("/api/search/get/web?type=100&s=${Http.q(kw)}&limit=${limit ?: 10}").getJSONObject("result").list("artists")

    fun artistSongs(id: String, name: String, limit: Int?) = get("/api/artist/top/song?id=$id&limit=${limit ?: 50}").list("songs")

    /**
     * The list prints as "[101, 103]", which is encoded into the ids parameter; an empty list
     * returns an empty array without a request.
     */
    fun songDetails(ids: List<String>) = if (ids.isEmpty()) JSONArray() else get("/api/song/detail?ids=" + Http.q("$ids")).list("songs")

    private fun playlist(id: String, cookie: String) = get("/api/playlist/detail?id=$id", cookie).getJSONObject("result")

    /**
     * Takes the first run of digits after "id=", or anywhere in the link when "id=" is absent:
     * ".../playlist?id=202" gives 202.
     */
    fun importPlaylist(link: String) = playlist(Regex("\\d+").find(link.substringAfter("id="))!!.value, "")

    fun playUrl(id: String, cookie: String) =
        get("/api/song/enhance/player/url?br=320000&ids=" + Http.q("[$id]"), cookie).getJSONArray("data").optJSONObject(0).text("url")

    private fun lyrics(id: String, key: String) = get("/api/song/lyric?lv=-1&tv=-1&id=$id").optJSONObject(key).text("lyric")
    fun lyric(id: String) = lyrics(id, "lrc")
    fun tlyric(id: String) = lyrics(id, "tlyric")

    /**
     * getJSONObject throws JSONException when the answer holds no profile object.
     */
    private fun profile(cookie: String) = get("/api/nuser/account/get", cookie).getJSONObject("profile")

    fun accountName(cookie: String) = profile(cookie).getString("nickname")

    /**
     * Makes two requests: the profile supplies userId, which selects the account's playlists.
     */
    fun syncPlaylists(cookie: String) = JSONObject()
        .put("playlists", get("/api/user/playlist?limit=1000&uid=" + profile(cookie)["userId"], cookie).list("playlist"))

    fun playlistTracks(cookie: String, id: String) = playlist(id, cookie).list("tracks")
}
