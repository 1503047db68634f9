/*
 * Calls QQ Music endpoints and reshapes their answers into NetEase field names, so callers can
 * treat both services alike. The login cookie also supplies the account number that the playlist
 * query needs.
 */
package com.lorsavel.music

import org.json.JSONArray
import org.json.JSONObject

/** QQ Music's web API at the setting `qqmusic.api`; songs and playlists in NetEase's shape. */
object QQMusic {
    val api: String get() = System.getProperty("qqmusic.api", "https://c.y.qq.com")

    /**
     * Appends "&format=json" to every path, so each path must already contain a query string.
     */
    private fun get(path: String, cookie: String = "") = Http.json("$api$path&format=json", cookie)

    private fun songs(list: JSONArray) = JSONArray(list.objects().map {
        // interval is in seconds and becomes milliseconds, so 101 gives 101000; singer is passed
        // through as the artists array.
        JSONObject().put("id", it["songmid"]).put("name", it["songname"]).put("artists", it["singer"])
            .put("album", JSONObject().put("name", it["albumname"])).put("duration", it.getLong("interval") * 1000)
    })

    /**
     * Takes the digits after "uin=", with an optional o in front: "uin=o10005" gives 10005, and no
     * match gives "0".
     */
    private fun uin(cookie: String) = Regex("(^|; )uin=o?(\\d+)").find(cookie)?.groupValues?.get(2) ?: "0"

    fun search(kw: String, page: Int) = songs(get("/soso/fcgi-bin/client_search_cp?n=20&p=$page&w=${Http.q(kw)}")
        .getJSONObject("data").getJSONObject("song").list("list"))

    fun playUrl(mid: String, cookie: String): String? {
        val req = """{"req_0":{"module":"vkey.GetVkeyServer","method":"CgiGetVkey","param":""" +
            """{"guid":"0","songmid":[${JSONObject.quote(mid)}]}}}"""
        val data = get("/cgi-bin/musicu.fcg?data=" + Http.q(req), cookie).getJSONObject("req_0").getJSONObject("data")
        // Joins the first server base with the song's purl. A missing or empty purl gives null,
        // because text() returns null in both cases.
        return data.getJSONArray("sip").getString(0) + (data.getJSONArray("midurlinfo").optJSONObject(0).text("purl") ?: return null)
    }

    fun lyric(mid: String) = get("/lyric/fcgi-bin/fcg_query_lyric_new.fcg?nobase64=1&songmid=$mid").text("lyric")

    /**
     * Renames tid, diss_name and song_cnt to the NetEase names id, name and trackCount.
     */
    fun syncPlaylists(cookie: String) = JSONObject().put("playlists", JSONArray(get("/rsc/fcgi-bin/fcg_user_created_diss?size=100&hostuin=" +
        uin(cookie), cookie).getJSONObject("data").list("disslist").objects()
        .map { JSONObject().put("id", it["tid"]).put("name", it["diss_name"]).put("trackCount", it["song_cnt"]) }))

    fun playlistTracks(cookie: String, id: String) = songs(get("/qzone/fcg-bin/fcg_ucc_getcdinfo_byids_cp.fcg?type=1&json=1&disstid=$id", cookie)
        .getJSONArray("cdlist").getJSONObject(0).list("songlist"))
}
