package com.lorsavel.music

import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ApiStub

/** MainActivity launched, its bridge called as the page calls it; both services are the stand-in API. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val api = ApiStub.address
    private lateinit var activity: MainActivity
    private val results = HashMap<String, String>()
    private val events = HashMap<String, String>()
    private val cookies = CookieManager.getInstance()

    @Before fun launch() {
        System.setProperty("netease.api", api)
        System.setProperty("qqmusic.api", api.replace("127.0.0.1", "localhost")) // a host of its own keeps its own cookies
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.webView = object : WebView(activity) { // keeps what the bridge hands the page
            override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
                val args = JSONArray("[" + script.substringAfter("(").dropLast(1) + "]")
                (if ("__mhResolve" in script) results else events)[args.getString(0)] = args.getString(1)
            }
        }
    }

    /** The page (0) or the login page over it (1). */
    private fun view(i: Int) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(i) as WebView?

    private fun <T> await(answer: () -> T?): T {
        repeat(2000) { shadowOf(Looper.getMainLooper()).idle(); answer()?.let { return it }; Thread.sleep(5) }
        throw AssertionError("no answer")
    }

    private fun send(name: String, vararg args: Any) = "${results.size}$name"
        .also { (shadowOf(view(0)).getJavascriptInterface("MhBridge") as Bridge).nativeCall(name, JSONArray(args).toString(), it) }
    private fun call(name: String, vararg args: Any) = send(name, *args).let { await { results[it] } }
    private fun text(name: String, vararg args: Any) = JSONArray("[${call(name, *args)}]").getString(0)
    private fun names(json: String?, key: String? = null) =
        (if (key == null) JSONArray(json) else JSONObject(json).getJSONArray(key)).objects().map { it["name"] }

    private fun finishLogin(cookie: String, url: String) {
        val login = view(1)!!
        assertEquals(url, shadowOf(login).lastLoadedUrl)
        shadowOf(login).webViewClient.onPageFinished(login, url) // no login yet: it stays open
        assertEquals(login, view(1))
        cookies.setCookie(url, cookie)
        shadowOf(login).webViewClient.onPageFinished(login, url)
        assertEquals(null, view(1))
    }

    @Test fun startAndWindow() {
        assertEquals("file:///android_asset/index.html", shadowOf(view(0)).lastLoadedUrl)
        assertEquals(true, view(0)!!.settings.javaScriptEnabled)
        call("win:keep-on", true)
        assertEquals(128, activity.window.attributes.flags and 128) // FLAG_KEEP_SCREEN_ON
        call("win:keep-on", false)
        assertEquals(0, activity.window.attributes.flags and 128)
        assertEquals("""{"updateAvailable":false,"current":"1.0.5","latest":"1.0.5"}""", call("update:check"))
        assertEquals("null", call("win:close") + call("no:such-call").drop(4))
        assertEquals(true, activity.isFinishing)
    }

    @Test fun wakeAlarmPostsOnTheWakeChannel() {
        activity.sendBroadcast(Intent(activity, WakeAlarmReceiver::class.java))
        assertEquals("wake", await { shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull() }.channelId)
    }

    @Test fun neteaseSearch() {
        assertEquals(listOf("Evening Tide"), names(call("net:search", "aurora", 2, 1)))
        val artist = JSONArray(call("net:artists", "cedar", 5)).getJSONObject(0)
        assertEquals(listOf("Moon Road"), names(call("net:artist-songs", artist["id"], artist["name"], 9)))
        assertEquals(listOf("Morning Light", "Harbor Lights"), names(call("net:song-details", "101,103")))
        assertEquals(listOf("Evening Tide", "Moon Road"), names(call("net:import", "https://x/playlist?id=202"), "tracks"))
        System.setProperty("netease.api", "http://127.0.0.1:1") // nothing listens: a blank list asks nothing
        assertEquals("[]", call("net:song-details", " "))
    }

    @Test fun playUrlsAndLyrics() {
        assertEquals("$api/audio?id=101", text("net:playurl", 101))
        assertEquals("[00:01.00]Morning Light", text("net:lyric", 101))
        assertEquals("[00:01.00]Morning Light (tr)", text("net:tlyric", 101))
        assertEquals("", text("net:playurl", 9) + text("net:lyric", 9) + text("net:tlyric", 102) + text("qq:playurl", "m9"))
        val mid = JSONArray(call("qq:search", "harbor", 1)).getJSONObject(0)["id"]
        assertEquals("${QQMusic.api}/audio?id=103", text("qq:playurl", mid))
        assertEquals("[00:01.00]Harbor Lights", text("qq:lyric", mid))
    }

    @Test fun neteaseAccount() {
        assertEquals("""{"qq":null,"ne":null}""", call("auto:sync-playlists"))
        assertEquals("""{"ok":false,"err":"need login"}""", call("auth:sync-playlists"))
        cookies.setCookie(Netease.api, ApiStub.NE_LOGIN)
        assertEquals("""{"loggedIn":true,"name":"Night Owl"}""", call("auth:status"))
        assertEquals(listOf("Odd days", "Even days"), names(call("auth:sync-playlists"), "playlists"))
        assertEquals(listOf("Odd days", "Even days"), names(call("auto:sync-playlists"), "ne"))
        assertEquals(listOf("Morning Light", "Harbor Lights"), names(call("auth:playlist-tracks", 201)))
        call("auth:logout")
        assertEquals("""{"loggedIn":false,"name":""}""", events["auth:changed"])
        assertEquals(events["auth:changed"], call("auth:status"))
    }

    @Test fun qqAccount() {
        assertEquals("""{"ok":false,"err":"need login"}""", call("qq:sync-playlists"))
        cookies.setCookie(QQMusic.api, ApiStub.QQ_LOGIN)
        cookies.setCookie(QQMusic.api, ApiStub.QQ_UIN)
        assertEquals("""{"loggedIn":true}""", call("qq:auth:status"))
        assertEquals(listOf("Odd days", "Even days"), names(call("qq:sync-playlists"), "playlists"))
        assertEquals(listOf("Evening Tide", "Moon Road"), names(call("qq:playlist-tracks", 202)))
        call("qq:auth:logout")
        assertEquals("""{"loggedIn":false}""", events["qq:auth:changed"])
        assertEquals(events["qq:auth:changed"], call("qq:auth:status"))
    }

    @Test fun downloads() {
        val path = JSONObject(call("net:download", "$api/audio?id=101", "", "Dawn.mp3"))["path"]
        assertEquals(300000L, File("$path").length())
        assertEquals(path, JSONObject(events["dl:progress"])["path"])
        assertEquals(events["lib:changed"], call("lib:restore"))
        events.clear()
        call("net:download", "$api/audio?id=102", activity.cacheDir, "Tide.mp3")
        assertEquals(300000L, File(activity.cacheDir, "Tide.mp3").length())
        assertEquals(null, events["lib:changed"])
        assertEquals("""{"ok":false,"err":"下载失败"}""", call("net:download", "$api/audio?id=9", "", "Gone.mp3"))
        assertEquals(listOf("Dawn.mp3"), File(text("dir:pick")).list()!!.toList())
    }

    @Test fun libraryScanAndLrc() {
        assertEquals("nullnull", call("lib:restore") + call("lib:scan", " "))
        listOf("Moon - Night.mp3", "Moon - Night.lrc", "cover.jpg").forEach { File(activity.cacheDir, it).writeText("[00:01.00]night") }
        val track = JSONObject(call("lib:scan", activity.cacheDir)).getJSONArray("tracks").getJSONObject(0)
        assertEquals("Moon Night Moon - Night.mp3", "${track["artist"]} ${track["title"]} ${track["name"]}")
        assertEquals("[00:01.00]night", text("lib:read-lrc", track["path"]))
        assertEquals("", text("lib:read-lrc", "Day.mp3"))
    }

    @Test fun pickerCopiesSongsIntoTheMusicDir() {
        val songs = listOf("a.mp3", "b.flac").map { Uri.parse("content://docs/$it") }
        songs.forEach { shadowOf(activity.contentResolver).registerInputStream(it, "song".byteInputStream()) }
        for (picked in listOf(null, ClipData.newRawUri("", songs[0]).apply { addItem(ClipData.Item(songs[1])) })) {
            val token = send("lib:open-folder")
            val picker = await { shadowOf(activity).nextStartedActivityForResult }.intent
            shadowOf(activity).receiveResult(picker, if (picked == null) 0 else -1, Intent().apply { clipData = picked })
            assertEquals(if (picked == null) "null" else "[a.mp3, b.flac]", await { results[token] }.let { if (picked == null) it else "${names(it, "tracks")}" })
        }
    }

    @Test fun neteaseLogin() {
        call("auth:open")
        finishLogin(ApiStub.NE_LOGIN, "$api/m/login")
        assertEquals("""{"loggedIn":true,"name":"Night Owl"}""", await { events["auth:changed"] })
    }

    @Test fun qqWebLoginAndCancel() {
        call("auth:open-web")
        call("auth:cancel-login")
        assertEquals(null, view(1))
        call("qq:auth:open-web")
        finishLogin(ApiStub.QQ_LOGIN, "${QQMusic.api}/#/login")
        assertEquals("""{"loggedIn":true}""", await { events["qq:auth:changed"] })
        assertEquals(1, events.size) // the cancelled login told nothing
    }
}
