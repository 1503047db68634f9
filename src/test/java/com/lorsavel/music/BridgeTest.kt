/*
 * Drives MainActivity under Robolectric against the local API stub, calling bridge actions by name
 * and checking answers, emitted events, window flags, files and login views. The main WebView is
 * replaced by one whose evaluateJavascript records scripts instead of running them. Scripts that
 * mention __mhResolve fill results and all others fill events, each keyed by its first argument.
 * call() invokes the registered bridge object directly, then polls the main looper until an answer
 * under that name appears.
 */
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
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ApiStub

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val api = ApiStub.address
    private lateinit var activity: MainActivity
    private val results = HashMap<String, String>()
    private val events = HashMap<String, String>()
    private val cookies = CookieManager.getInstance()

    @Before fun launch() {
        System.setProperty("netease.api", api)
        System.setProperty("qqmusic.api", api.replace("127.0.0.1", "localhost")) // own host, own cookies
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.webView = object : WebView(activity) {
            override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
                // Keeps the text after the first parenthesis and drops the last character, so
                // f("a", "b") becomes the array ["a", "b"].
                val args = JSONArray("[" + script.substringAfter("(").dropLast(1) + "]")
                (if ("__mhResolve" in script) results else events)[args.getString(0)] = args.getString(1)
            }
        }
    }

    /**
     * Child 0 is the main page and child 1 the login overlay; a missing child gives null.
     */
    private fun view(i: Int) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(i) as WebView?

    private fun <T> await(answer: () -> T?): T {
        // Polls up to 2000 times, 5 ms apart, running pending main-thread work each time, so an
        // answer has about ten seconds before the test fails.
        repeat(2000) { shadowOf(Looper.getMainLooper()).idle(); answer()?.let { return it }; Thread.sleep(5) }
        throw AssertionError("no answer")
    }

    /**
     * The name is passed both as the action and as the third argument, and the answer is awaited
     * under that name; then runs between the call and the wait.
     */
    private fun call(name: String, vararg args: Any, then: () -> Unit = {}): String {
        (shadowOf(view(0)).getJavascriptInterface("MhBridge") as Bridge).nativeCall(name, JSONArray(args).toString(), name)
        then()
        return await { results.remove(name) }
    }
    /**
     * Wraps a JSON string answer in brackets so it reads back as plain text.
     */
    private fun text(name: String, vararg args: Any) = JSONArray("[${call(name, *args)}]").getString(0)
    /**
     * Collects the "name" that follows the first field of each object:
     * {"id":102,"name":"Dusk",...} yields Dusk, and the names are joined with ", ".
     */
    private fun names(json: String) = Regex("\\{\"\\w+\":[^{]+?,\"name\":\"([^\"]+)").findAll(json).joinToString { it.groupValues[1] }

    /**
     * Checks that the overlay stays while the cookie is absent and closes on the first page load
     * after the cookie is set.
     */
    private fun logIn(cookie: String, url: String) {
        val login = view(1)!!
        assertEquals(url, shadowOf(login).lastLoadedUrl)
        shadowOf(login).webViewClient.onPageFinished(login, url)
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
        call("win:close")
        assertEquals(true, activity.isFinishing)
    }

    @Test fun wakeAlarmPostsOnTheWakeChannel() {
        activity.sendBroadcast(Intent(activity, WakeAlarmReceiver::class.java))
        assertEquals("wake", await { shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull() }.channelId)
    }

    @Test fun neteaseSearch() {
        // Page 2 of size 1 of the "ann" matches is Dusk; the imported playlist gives its own name
        // before its even-id tracks.
        assertEquals(listOf("Dusk", "Cy", "Moon", "Dawn, Rain", "Even, Dusk, Moon"), listOf(call("net:search", "ann", 2, 1),
            call("net:artists", "cy", 5), call("net:artist-songs", 3, "Cy", 9), call("net:song-details", "101,103"),
            call("net:import", "https://x/playlist?id=202")).map(::names))
        System.setProperty("netease.api", "http://127.0.0.1:1") // nothing listens: a blank list asks nothing
        assertEquals("[]", call("net:song-details", " "))
    }

    @Test fun playUrlsAndLyrics() {
        assertEquals(listOf("$api/audio?id=101", "[00:01.00]Dawn", "[00:01.00]Dawn (tr)", ""), listOf(text("net:playurl", 101),
            text("net:lyric", 101), text("net:tlyric", 101), text("net:playurl", 9) + text("net:lyric", 9) + text("qq:playurl", "m9")))
        val mid = JSONArray(call("qq:search", "rain", 1)).getJSONObject(0)["id"]
        // The QQ search id is the song's mid, and the play URL and lyric are fetched by that mid.
        assertEquals("${QQMusic.api}/audio?id=103 [00:01.00]Rain", text("qq:playurl", mid) + " " + text("qq:lyric", mid))
    }

    @Test fun accounts() {
        assertEquals("""{"qq":null,"ne":null}""", call("auto:sync-playlists"))
        // Without a session cookie the sync answers with ok false; only the first 11 characters
        // are compared.
        assertEquals("""{"ok":false""", call("auth:sync-playlists").take(11))
        cookies.setCookie(Netease.api, ApiStub.NE_LOGIN)
        assertEquals("""{"loggedIn":true,"name":"Owl"}""", call("auth:status"))
        assertEquals(listOf("Odd, Even", "Odd, Even", "Dawn, Rain"),
            listOf(call("auth:sync-playlists"), call("auto:sync-playlists"), call("auth:playlist-tracks", 201)).map(::names))
        call("auth:logout")
        assertEquals("""{"loggedIn":false,"name":""}""", events["auth:changed"])
        assertEquals(events["auth:changed"], call("auth:status"))
        cookies.setCookie(QQMusic.api, ApiStub.QQ_LOGIN)
        // The QQ playlist query needs the account number 10005, which is taken from this uin
        // cookie with its o dropped.
        cookies.setCookie(QQMusic.api, "uin=o10005")
        assertEquals("""{"loggedIn":true}""", call("qq:auth:status"))
        assertEquals("Odd, Even; Dusk, Moon", names(call("qq:sync-playlists")) + "; " + names(call("qq:playlist-tracks", 202)))
        call("qq:auth:logout")
        assertEquals("""{"loggedIn":false}""", events["qq:auth:changed"])
    }

    @Test fun downloads() {
        val dir = activity.cacheDir
        // An empty folder argument stores the file in the default folder that dir:pick later
        // reports, and the answer lists its 300000-byte size; lib:restore then repeats the
        // lib:changed event.
        assertEquals(""""size":300000}""", call("net:download", "$api/audio?id=101", "", "Dawn.mp3").takeLast(14))
        assertEquals(events["lib:changed"], call("lib:restore"))
        events.clear()
        call("net:download", "$api/audio?id=102", dir, "Tide.mp3")
        // A download into a chosen folder writes the file but sends no lib:changed event.
        assertEquals(listOf(300000L, null), listOf(File(dir, "Tide.mp3").length(), events["lib:changed"]))
        // Id 9 has no audio, so the download fails and leaves no Gone.mp3, as the dir:pick check
        // below shows.
        assertEquals("""{"ok":false,"err":"下载失败"}""", call("net:download", "$api/audio?id=9", "", "Gone.mp3"))
        assertEquals("Dawn.mp3", File(text("dir:pick")).list()!!.single())
    }

    @Test fun libraryScanAndLrc() {
        val dir = activity.cacheDir
        // Before any library is set, restore answers null, and scanning a blank path also answers
        // null.
        assertEquals("nullnull", call("lib:restore") + call("lib:scan", " "))
        listOf("Moon - Night.mp3", "Moon - Night.lrc", "cover.jpg").forEach { File(dir, it).writeText("[00:01.00]night") }
        // Only the mp3 is listed; size 15 is the length of the written text, and "Moon - Night"
        // splits into artist and title.
        assertEquals(true, call("lib:scan", dir).endsWith("""Night.mp3","size":15,"title":"Night","artist":"Moon"}]}"""))
        assertEquals("[00:01.00]night", text("lib:read-lrc", "$dir/Moon - Night.mp3"))
        // A track with no .lrc file beside it reads as an empty string.
        assertEquals("", text("lib:read-lrc", "Day.mp3"))
    }

    @Test fun pickerCopiesSongsIntoTheMusicDir() {
        val songs = listOf("a.mp3", "b.flac").map { Uri.parse("content://docs/$it") }
        songs.forEach { shadowOf(activity.contentResolver).registerInputStream(it, "song".byteInputStream()) }
        // The first pass cancels the picker; the second returns two files in clipData.
        for (picked in listOf(null, ClipData.newRawUri("", songs[0]).apply { addItem(ClipData.Item(songs[1])) })) {
            val got = call("lib:open-folder") {
                val picker = await { shadowOf(activity).nextStartedActivityForResult }.intent
                // Result code 0 is RESULT_CANCELED and -1 is RESULT_OK.
                shadowOf(activity).receiveResult(picker, if (picked == null) 0 else -1, Intent().apply { clipData = picked })
            }
            assertEquals(if (picked == null) "null" else "a.mp3, b.flac", names(got).ifEmpty { got })
        }
    }

    @Test fun logins() {
        call("auth:open-web")
        // Cancelling removes the overlay before any login happens.
        call("auth:cancel-login")
        assertEquals(null, view(1))
        call("qq:auth:open-web")
        logIn(ApiStub.QQ_LOGIN, "${QQMusic.api}/#/login")
        assertEquals("""{"loggedIn":true}""", await { events["qq:auth:changed"] })
        // The QQ login sends only its own event.
        assertEquals(1, events.size)
        call("auth:open")
        logIn(ApiStub.NE_LOGIN, "$api/m/login")
        assertEquals("""{"loggedIn":true,"name":"Owl"}""", await { events["auth:changed"] })
    }
}
