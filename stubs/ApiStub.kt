// Stand-in for the NetEase and QQ Music web APIs, which can't be reached here: an HTTP server on 127.0.0.1
// answering the paths that the app's clients call, worked out from the request and a small catalogue.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject

object ApiStub {
    class Song(val id: Int, val name: String, val artist: Int)

    val artists = listOf("", "Aurora Lane", "Blue Harbor", "Cedar Moon")
    val songs = listOf(Song(101, "Morning Light", 1), Song(102, "Evening Tide", 1), Song(103, "Harbor Lights", 2), Song(104, "Moon Road", 3))
    val playlists = mapOf(201 to "Odd days", 202 to "Even days") // of the songs with odd or even ids
    const val NE_LOGIN = "MUSIC_U=ne-user-9"
    const val QQ_LOGIN = "qqmusic_key=qq-key"
    const val QQ_UIN = "uin=o10005"

    private fun ne(s: Song) = mapOf("id" to s.id, "name" to s.name, "duration" to s.id * 1000,
        "artists" to listOf(mapOf("id" to s.artist, "name" to artists[s.artist])), "album" to mapOf("name" to "Live"))

    private fun qq(s: Song) = mapOf("songmid" to "m${s.id}", "songname" to s.name, "interval" to s.id,
        "singer" to listOf(mapOf("name" to artists[s.artist])), "albumname" to "Live")

    private fun answer(path: String, q: Map<String, String>, cookie: String, base: String): Any? {
        val song = songs.find { s -> q.values.any { "${s.id}" in it } } // as 101, [101], m101 or inside data
        val list = playlists.keys.find { "$it" == (q["id"] ?: q["disstid"]) }
        val tracks = songs.filter { list != null && it.id % 2 == list % 2 }
        val kw = q["s"] ?: q["w"] ?: ""
        val limit = (q["limit"] ?: q["n"] ?: "9").toInt()
        val found = songs.filter { "${it.name} ${artists[it.artist]}".contains(kw, true) }
            .drop(q["offset"]?.toInt() ?: ((q["p"] ?: "1").toInt() - 1) * limit).take(limit)
        val lyric = song?.let { "[00:01.00]${it.name}" }
        val refused = mapOf("code" to 301, "msg" to "need login")
        return when (path) {
            "/audio" -> song?.let { s -> ByteArray(300_000) { (it * s.id).toByte() } }
            "/api/search/get/web" -> mapOf("result" to mapOf("songs" to found.map(::ne),
                "artists" to (1..3).filter { artists[it].contains(kw, true) }.take(limit).map { mapOf("id" to it, "name" to artists[it]) }))
            "/api/artist/top/song" -> mapOf("songs" to songs.filter { "${it.artist}" == q["id"] }.take(limit).map(::ne))
            "/api/song/detail" -> mapOf("songs" to songs.filter { "${it.id}" in q["ids"]!! }.map(::ne))
            "/api/playlist/detail" -> mapOf("result" to mapOf("id" to list, "name" to playlists[list], "trackCount" to 2, "tracks" to tracks.map(::ne)))
            "/api/song/enhance/player/url" -> mapOf("data" to listOf(mapOf("url" to (song?.let { "$base/audio?id=${it.id}" } ?: JSONObject.NULL))))
            "/api/song/lyric" -> mapOf("lrc" to mapOf("lyric" to lyric), "tlyric" to mapOf("lyric" to lyric?.takeIf { song!!.id % 2 > 0 }?.plus(" (tr)")))
            "/api/nuser/account/get" -> if (NE_LOGIN in cookie) mapOf("profile" to mapOf("userId" to 9, "nickname" to "Night Owl")) else refused
            "/api/user/playlist" -> mapOf("playlist" to playlists.filter { q["uid"] == "9" }.map { mapOf("id" to it.key, "name" to it.value, "trackCount" to 2) })
            "/soso/fcgi-bin/client_search_cp" -> mapOf("data" to mapOf("song" to mapOf("list" to found.map(::qq))))
            "/cgi-bin/musicu.fcg" -> mapOf("req_0" to mapOf("data" to mapOf("sip" to listOf("$base/audio?id="), "midurlinfo" to listOf(mapOf("purl" to (song?.id ?: ""))))))
            "/lyric/fcgi-bin/fcg_query_lyric_new.fcg" -> mapOf("lyric" to lyric)
            "/rsc/fcgi-bin/fcg_user_created_diss" -> if (QQ_LOGIN !in cookie || "uin=o" + q["hostuin"] != QQ_UIN) refused
                else mapOf("data" to mapOf("disslist" to playlists.map { mapOf("tid" to it.key, "diss_name" to it.value, "song_cnt" to 2) }))
            "/qzone/fcg-bin/fcg_ucc_getcdinfo_byids_cp.fcg" -> mapOf("cdlist" to listOf(mapOf("songlist" to tracks.map(::qq))))
            else -> null
        }
    }

    /** The server, started on a free port. */
    val address: String by lazy {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val q = ex.requestURI.rawQuery.orEmpty().split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val body = answer(ex.requestURI.path, q, ex.requestHeaders.getFirst("Cookie").orEmpty(), "http://" + ex.requestHeaders.getFirst("Host"))
                .let { if (it is Map<*, *>) JSONObject(it).toString().toByteArray() else it as ByteArray? }
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { it.write(body ?: ByteArray(0)) }
        }
        server.start()
        "http://127.0.0.1:" + server.address.port
    }
}
