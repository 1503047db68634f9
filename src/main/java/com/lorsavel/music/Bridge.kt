/*
 * Bridges the WebView's JavaScript to native music, library, download and login code. JavaScript
 * calls nativeCall with a command name, a JSON array of arguments and a token. The work runs on a
 * pooled background thread and is routed by name to Netease, QQMusic, LocalLib, Downloader or
 * AuthCookies. The result goes back as a JSON string through window.__mhResolve, and unprompted
 * updates such as download progress go out through window.__mhEvent. Anything that touches the
 * WebView or the activity is posted to the main looper, and most commands resolve before
 * returning, while lib:open-folder resolves later from the picker callback.
 */
package com.lorsavel.music

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Native side of the JavaScript bridge: dispatches `nativeCall` requests and pushes results back into the WebView. */
class Bridge(private val activity: MainActivity) {

    /**
     * WebView and activity calls must run on the main thread, so every evaluateJavascript and
     * every UI action here is posted through this handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Cached pool: threads are created on demand, so slow network or file commands run in parallel
     * and do not block the JavaScript bridge thread.
     */
    private val pool = Executors.newCachedThreadPool()

    /**
     * Cookies are read fresh on each call, so a login or logout done in another WebView takes
     * effect at once.
     */
    private fun cm() = CookieManager.getInstance()
    private fun neC() = AuthCookies.neCookies(cm())
    private fun qqC() = AuthCookies.qqCookies(cm())

    /** Resolve a pending JS promise by token (called off the JS thread). */
    fun resolve(token: String, json: String) {
        // An empty token means the caller expects no reply, so nothing is sent back.
        if (token.isEmpty()) return
        // Both values are quoted as JavaScript string literals, so the payload reaches the
        // renderer as text to parse. For example, token "7" with {"ok":true} becomes
        // window.__mhResolve("7", "{\"ok\":true}").
        val js = "window.__mhResolve(${JSONObject.quote(token)}, ${JSONObject.quote(json)})"
        // Failures while evaluating, for example after the WebView has been torn down, are
        // swallowed so a late result cannot crash the app.
        handler.post { try { activity.webView.evaluateJavascript(js, null) } catch (_: Exception) {} }
    }

    /** Push an event to the renderer. */
    fun emit(event: String, json: String) {
        // Events use the same quoting as resolve, but they carry no token and are sent even when
        // no call is waiting.
        val js = "window.__mhEvent(${JSONObject.quote(event)}, ${JSONObject.quote(json)})"
        handler.post { try { activity.webView.evaluateJavascript(js, null) } catch (_: Exception) {} }
    }

    /**
     * Invoked by the WebView on its own bridge thread, not the main thread. It returns at once,
     * and the answer arrives later through resolve.
     */
    @JavascriptInterface
    fun nativeCall(name: String, argsJson: String, token: String) {
        // Malformed argument JSON is treated as no arguments rather than failing the call.
        val args = try { JSONArray(argsJson) } catch (_: Exception) { JSONArray() }
        // Missing indexes give opt null, which Kotlin turns into the text "null", so numeric
        // parses through toIntOrNull fall back to their defaults. A number such as 2 becomes "2".
        val a = { i: Int -> args.opt(i).toString() }
        pool.execute {
            try {
                // Object results are sent as their JSON text. String results are wrapped with
                // JSONObject.quote so the renderer receives a JSON string, and a null result
                // becomes "".
                when (name) {
                    // ---- NetEase search / library ----
                    "net:search" -> resolve(token,
                        Netease.search(a(0), a(1).toIntOrNull() ?: 1, a(2).toIntOrNull()).toString())
                    "net:import" -> resolve(token, Netease.importPlaylist(a(0)).toString())
                    "net:artists" -> resolve(token, Netease.artists(a(0), a(1).toIntOrNull()).toString())
                    "net:artist-songs" -> resolve(token,
                        Netease.artistSongs(a(0), a(1), a(2).toIntOrNull()).toString())
                    "net:song-details" -> {
                        // Takes a comma-separated id list, so "12, 34,,56" becomes
                        // ["12","34","56"]. A blank argument gives an empty list.
                        val ids = if (a(0).isBlank()) emptyList()
                        else a(0).split(",").map { it.trim() }.filter { it.isNotEmpty() }
                        resolve(token, Netease.songDetails(ids).toString())
                    }
                    "net:playurl" -> resolve(token, JSONObject.quote(Netease.playUrl(a(0), neC()) ?: ""))
                    "net:lyric" -> resolve(token, JSONObject.quote(Netease.lyric(a(0)) ?: ""))
                    "net:tlyric" -> resolve(token, JSONObject.quote(Netease.tlyric(a(0)) ?: ""))

                    // ---- QQ Music search / play ----
                    "qq:search" -> resolve(token, QQMusic.search(a(0), a(1).toIntOrNull() ?: 1).toString())
                    "qq:playurl" -> resolve(token, JSONObject.quote(QQMusic.playUrl(a(0), qqC()) ?: ""))
                    "qq:lyric" -> resolve(token, JSONObject.quote(QQMusic.lyric(a(0)) ?: ""))

                    // ---- library download / file scan / directory ----
                    // Download into the music dir (or a chosen dir), then rescan and
                    // push lib:changed when the library dir was touched.
                    "net:download" -> {
                        // The arguments are the source URL, an optional target directory and the
                        // file name used for saving and for progress events.
                        val url = a(0); val pickedDir = a(1); val name = a(2)
                        val mdir = LocalLib.musicDir(activity)
                        // A picked path is used only if it names an existing directory. Otherwise
                        // the download goes to the app music directory.
                        val dir = pickedDir.takeIf { it.isNotBlank() }
                            ?.let { File(it) }?.takeIf { it.isDirectory } ?: mdir
                        // The progress callback captures and updates last. Starting at 0
                        // guarantees the first callback emits.
                        var last = 0L
                        val out = Downloader.download(url, dir, name) { recv, total ->
                            val now = System.currentTimeMillis()
                            // Limits progress events to at most one per 500 ms. Callbacks at 100,
                            // 300 and 700 ms after the first emit only at 0 and 700.
                            if (now - last >= 500) { // throttle progress pushes
                                last = now
                                emit("dl:progress", JSONObject().apply {
                                    put("name", name); put("received", recv)
                                    put("total", total); put("done", false)
                                }.toString())
                            }
                        }
                        // A final done event is sent whether or not the download succeeded. path
                        // is empty on failure, so the renderer can clear its progress row.
                        emit("dl:progress", JSONObject().apply {
                            put("name", name); put("received", 0L); put("total", 0L)
                            put("done", true); put("path", out?.absolutePath ?: "")
                        }.toString())
                        if (out == null) {
                            resolve(token, JSONObject().apply {
                                put("ok", false); put("err", "下载失败")
                            }.toString())
                        } else {
                            // Only downloads into the library directory trigger a rescan and
                            // lib:changed. File equality here compares paths.
                            if (dir == mdir) {
                                val list = LocalLib.scan(activity, dir.absolutePath)
                                emit("lib:changed", JSONObject().apply {
                                    put("dir", dir.absolutePath); put("tracks", JSONArray(list))
                                }.toString())
                            }
                            resolve(token, JSONObject().apply {
                                put("ok", true); put("path", out.absolutePath)
                                // Reports the saved file's length in bytes.
                                put("size", out.length())
                            }.toString())
                        }
                    }
                    // dir:pick returns the app's music dir; lib:scan scans the given dir.
                    "dir:pick" -> resolve(token,
                        JSONObject.quote(LocalLib.musicDir(activity).absolutePath))
                    "lib:scan" -> {
                        val dir = a(0)
                        resolve(token,
                            if (dir.isBlank()) "null" else JSONObject().apply {
                                put("dir", dir)
                                put("tracks", JSONArray(LocalLib.scan(activity, dir)))
                            }.toString())
                    }
                    "lib:open-folder" -> handler.post {
                        // The picker must be started on the main thread. The token is resolved
                        // from its callback with the picked value passed through unchanged.
                        activity.requestLibPicker { picked -> resolve(token, picked) }
                    }
                    "lib:restore" -> {
                        val dir = LocalLib.musicDir(activity)
                        val list = LocalLib.scan(activity, dir.absolutePath)
                        // An empty scan resolves to null rather than an object with no tracks.
                        resolve(token, if (list.isEmpty()) "null"
                            else JSONObject().apply {
                                put("dir", dir.absolutePath); put("tracks", JSONArray(list))
                            }.toString())
                    }
                    "lib:read-lrc" -> resolve(token, JSONObject.quote(LocalLib.readLrc(a(0)) ?: ""))
                    // Not supported on Android; resolves with an error so the call never hangs.
                    "lib:import-files" -> resolve(token, JSONObject().apply {
                        put("ok", false)
                        put("err", "安卓版请在本地音乐页用\"扫描\"选择歌曲文件")
                    }.toString())
                    "qq:sync-playlists" -> resolve(token, QQMusic.syncPlaylists(qqC()).toString())
                    "qq:playlist-tracks" -> resolve(token, QQMusic.playlistTracks(qqC(), a(0)).toString())

                    // ---- auth status / logout / cookie sync ----
                    "auth:status" -> {
                        // The account name is fetched only when the NetEase cookies show a login,
                        // which avoids a network call otherwise.
                        val c = neC(); val loggedIn = AuthCookies.neLoggedIn(c)
                        resolve(token, JSONObject().apply {
                            put("loggedIn", loggedIn); put("name", if (loggedIn) Netease.accountName(c) else "")
                        }.toString())
                    }
                    "auth:logout" -> {
                        // flush persists the cookie removal before the renderer is told the user
                        // is logged out.
                        AuthCookies.clearNe(cm()); cm().flush()
                        emit("auth:changed", JSONObject().apply { put("loggedIn", false); put("name", "") }.toString())
                        resolve(token, JSONObject().apply { put("loggedIn", false); put("name", "") }.toString())
                    }
                    // Opens the in-app or web login flow for the given provider.
                    "auth:open", "auth:open-web", "qq:auth:open" -> {
                        // Only qq:auth:open selects the QQ provider here, and only auth:open-web
                        // picks web login. The reply is sent before the posted login screen
                        // actually opens.
                        val qq = name.startsWith("qq")
                        handler.post {
                            val provider = if (qq) "qq" else "ne"
                            if (name == "auth:open-web") activity.startWebLogin(provider)
                            else activity.startAppLogin(provider)
                        }
                        resolve(token, JSONObject().apply {
                            put("opened", true)
                            put("via", if (name == "auth:open-web") "web" else "app")
                        }.toString())
                    }
                    "auth:cancel-login", "qq:auth:cancel" -> {
                        // Closes any login screen with false and answers null.
                        handler.post { activity.exitLogin(false) }
                        resolve(token, "null")
                    }
                    "qq:auth:refresh" -> {
                        handler.post { activity.exitLogin(false) }
                        resolve(token, "null")
                    }
                    "qq:auth:open-web" -> {
                        handler.post { activity.startWebLogin("qq") }
                        resolve(token, JSONObject().apply { put("opened", true); put("via", "web") }.toString())
                    }
                    "qq:auth:logout" -> {
                        AuthCookies.clearQq(cm()); cm().flush()
                        emit("qq:auth:changed", JSONObject().apply { put("loggedIn", false) }.toString())
                        resolve(token, JSONObject().apply { put("ok", true) }.toString())
                    }
                    "qq:auth:status" -> resolve(token,
                        JSONObject().apply { put("loggedIn", AuthCookies.qqLoggedIn(qqC())) }.toString())
                    "auth:sync-playlists" -> resolve(token, Netease.syncPlaylists(neC()).toString())
                    "auth:playlist-tracks" -> resolve(token, Netease.playlistTracks(neC(), a(0)).toString())
                    "auto:sync-playlists" -> {
                        // Each provider's cookies are read once, and its playlists are fetched
                        // only when that provider is logged in.
                        val ne = neC(); val qq = qqC()
                        val qqLoggedIn = AuthCookies.qqLoggedIn(qq)
                        val neLoggedIn = AuthCookies.neLoggedIn(ne)
                        resolve(token, JSONObject().apply {
                            // qq is null when not logged in.
                            put("qq", if (qqLoggedIn) QQMusic.syncPlaylists(qq).optJSONArray("playlists") else JSONObject.NULL)
                            // ne is null when not logged in.
                            put("ne", if (neLoggedIn) Netease.syncPlaylists(ne).optJSONArray("playlists") else JSONObject.NULL)
                        }.toString())
                    }

                    // ---- no-op / safe fallbacks ----
                    "update:check" -> resolve(token, JSONObject().apply {
                        // No remote check is done. current and latest are both the build's version
                        // name, so no update is ever reported.
                        put("updateAvailable", false); put("current", BuildConfig.VERSION_NAME); put("latest", BuildConfig.VERSION_NAME)
                    }.toString())
                    "wake:arm", "wake:disarm", "notify:track" -> resolve(token, "null")
                    "win:close" -> { handler.post { activity.finish() }; resolve(token, "null") }
                    "win:minimize", "win:maximize", "win:show" -> resolve(token, "null")
                    "win:keep-on" -> { handler.post { activity.screenKeepOn = a(0).toBoolean() }; resolve(token, "null") }
                    "win:is-maximized" -> resolve(token, "true")
                    else -> resolve(token, "null") // unknown ping: resolve so it never hangs
                }
            } catch (e: Exception) {
                // Any exception thrown in a branch becomes ok:false with its message, or a fixed
                // text when the message is null, so the JavaScript promise still settles.
                resolve(token, JSONObject().apply { put("ok", false); put("err", e.message ?: "内部错误") }.toString())
            }
        }
    }
}
