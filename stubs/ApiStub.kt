// Stand-in for the NetEase and QQ Music web APIs: an HTTP server answering their paths from a small catalogue.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

object ApiStub {
    class Song(val id: Int, val name: String, val artist: Int)

    val artists = listOf("", "Ann", "Bo", "Cy")
    val songs = listOf(Song(101, "Dawn", 1), Song(102, "Dusk", 1), Song(103, "Rain", 2), Song(104, "Moon", 3))
    val playlists = mapOf(201 to "Odd", 202 to "Even") // odd or even song ids
    const val NE_LOGIN = "MUSIC_U=ne-user-9"
    const val QQ_LOGIN = "qqmusic_key=qq-key"

    private fun ne(s: Song) =
        """{"id":${s.id},"name":"${s.name}","duration":${s.id * 1000},"artists":[{"name":"${artists[s.artist]}"}],"album":{"name":"Live"}}"""

    private fun qq(s: Song) =
        """{"songmid":"m${s.id}","songname":"${s.name}","interval":${s.id},"singer":[{"name":"${artists[s.artist]}"}],"albumname":"Live"}"""

    private fun answer(path: String, q: Map<String, String>, cookie: String, base: String): Any? {
        // Any query value that contains a song id selects that song, whatever the parameter, so
        // 101, [101] and m101 all match; the real services read ids from named parameters.
        val song = songs.find { s -> q.values.any { "${s.id}" in it } } // 101, [101], m101
        val list = playlists.keys.find { "$it" == (q["id"] ?: q["disstid"]) }
        val tracks = songs.filter { list != null && it.id % 2 == list % 2 }
        val kw = q["s"] ?: q["w"] ?: ""
        val limit = (q["limit"] ?: q["n"] ?: "9").toInt()
        val found = songs.filter { "${it.name} ${artists[it.artist]}".contains(kw, true) }
            .drop(q["offset"]?.toInt() ?: ((q["p"] ?: "1").toInt() - 1) * limit).take(limit)
        val lyric = song?.let { "[00:01.00]${it.name}" }.orEmpty()
        // Login is only a substring test of the Cookie header for the fixed login value, unlike
        // the real services, which check the session itself.
        val refused = """{"code":301,"msg":"need login"}"""
        return when (path) {
            "/audio" -> song?.let { s -> ByteArray(300_000) { (it * s.id).toByte() } }
            "/api/search/get/web" -> """{"result":{"songs":${found.map(::ne)},"artists":${(1..3).filter { artists[it].contains(kw, true) }
                .map { """{"id":$it,"name":"${artists[it]}"}""" }}}}"""
            "/api/artist/top/song" -> """{"songs":${songs.filter { "${it.artist}" == q["id"] }.take(limit).map(::ne)}}"""
            "/api/song/detail" -> """{"songs":${songs.filter { "${it.id}" in q["ids"]!! }.map(::ne)}}"""
            "/api/playlist/detail" -> """{"result":{"id":$list,"name":"${playlists[list]}","trackCount":2,"tracks":${tracks.map(::ne)}}}"""
            "/api/song/enhance/player/url" -> """{"data":[{"url":${song?.let { "\"$base/audio?id=${it.id}\"" }}}]}"""
            "/api/song/lyric" -> """{"lrc":{"lyric":"$lyric"},"tlyric":{"lyric":"${song?.let { "$lyric (tr)" }.orEmpty()}"}}"""
            "/api/nuser/account/get" -> if (NE_LOGIN in cookie) """{"profile":{"userId":9,"nickname":"Owl"}}""" else refused
            "/api/user/playlist" -> """{"playlist":${playlists.filter { q["uid"] == "9" }.map { """{"id":${it.key},"name":"${it.value}","trackCount":2}""" }}}"""
            "/soso/fcgi-bin/client_search_cp" -> """{"data":{"song":{"list":${found.map(::qq)}}}}"""
            "/cgi-bin/musicu.fcg" -> """{"req_0":{"data":{"sip":["$base/audio?id="],"midurlinfo":[{"purl":"${song?.id ?: ""}"}]}}}"""
            "/lyric/fcgi-bin/fcg_query_lyric_new.fcg" -> """{"lyric":"$lyric"}"""
            "/rsc/fcgi-bin/fcg_user_created_diss" -> if (QQ_LOGIN !in cookie || q["hostuin"] != "10005") refused
                else """{"data":{"disslist":${playlists.map { """{"tid":${it.key},"diss_name":"${it.value}","song_cnt":2}""" }}}}"""
            "/qzone/fcg-bin/fcg_ucc_getcdinfo_byids_cp.fcg" -> """{"cdlist":[{"songlist":${tracks.map(::qq)}}]}"""
            else -> null
        }
    }

    val address: String by lazy {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val q = ex.requestURI.rawQuery.orEmpty().split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val body = answer(ex.requestURI.path, q, ex.requestHeaders.getFirst("Cookie").orEmpty(), "http://" + ex.requestHeaders.getFirst("Host"))
                .let { if (it is String) it.toByteArray() else it as ByteArray? }
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { it.write(body ?: ByteArray(0)) }
        }
        server.start()
        "http://127.0.0.1:" + server.address.port
    }
}
