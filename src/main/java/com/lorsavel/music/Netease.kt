package com.lorsavel.music

import org.json.JSONArray
import org.json.JSONObject

/** NetEase Cloud Music's web API, at the setting `netease.api`. */
object Netease {
    val api: String get() = System.getProperty("netease.api", "https://music.163.com")

    private fun get(path: String, cookie: String = "") = Http.json(api + path, cookie)

    private fun songs(list: JSONArray?) = JSONArray(list.objects().map {
        song(it["id"], it["name"], it.optJSONArray("artists"), it.optJSONObject("album")?.get("name"), it.optLong("duration"))
    })

    fun search(kw: String, page: Int, limit: Int?) = songs(get("/api/search/get/web?type=1&s=${Http.q(kw)}&limit=${limit ?: 30}" +
        "&offset=${(page - 1) * (limit ?: 30)}").getJSONObject("result").optJSONArray("songs"))

    fun artists(kw: String, limit: Int?) = JSONArray(get("/api/search/get/web?type=100&s=${Http.q(kw)}&limit=${limit ?: 10}")
        .getJSONObject("result").optJSONArray("artists").objects().map { JSONObject().put("id", it["id"]).put("name", it["name"]) })

    fun artistSongs(id: String, name: String, limit: Int?) = songs(get("/api/artist/top/song?id=$id&limit=${limit ?: 50}").optJSONArray("songs"))

    fun songDetails(ids: List<String>) =
        if (ids.isEmpty()) JSONArray() else songs(get("/api/song/detail?ids=" + Http.q("$ids")).optJSONArray("songs"))

    private fun playlist(id: String, cookie: String) = get("/api/playlist/detail?id=$id", cookie).getJSONObject("result")
        .let { playlistOf(it["id"], it["name"], it.optInt("trackCount")).put("tracks", songs(it.optJSONArray("tracks"))) }

    fun importPlaylist(link: String) = playlist(Regex("\\d+").find(link.substringAfter("id="))!!.value, "")

    fun playUrl(id: String, cookie: String) =
        get("/api/song/enhance/player/url?br=320000&ids=" + Http.q("[$id]"), cookie).getJSONArray("data").optJSONObject(0).text("url")

    fun lyric(id: String) = get("/api/song/lyric?lv=-1&tv=-1&id=$id").optJSONObject("lrc").text("lyric")
    fun tlyric(id: String) = get("/api/song/lyric?lv=-1&tv=-1&id=$id").optJSONObject("tlyric").text("lyric")

    private fun profile(cookie: String) = get("/api/nuser/account/get", cookie).getJSONObject("profile")

    fun accountName(cookie: String) = profile(cookie).getString("nickname")

    fun syncPlaylists(cookie: String) = JSONObject().put("playlists", JSONArray(get("/api/user/playlist?limit=1000&uid=" +
        profile(cookie)["userId"], cookie).optJSONArray("playlist").objects().map { playlistOf(it["id"], it["name"], it.optInt("trackCount")) }))

    fun playlistTracks(cookie: String, id: String) = playlist(id, cookie)["tracks"]
}
