/*
 * Hosts the app page in one WebView with a JavaScript bridge, lays a second WebView over it for
 * service logins, and copies audio the user picks into the app music folder. A login view stays
 * until the provider's session cookie has a value after a page load. Then it is removed and an
 * auth event goes out through the bridge. A picker request stores one callback, and the next
 * activity result uses it up, answering with the rescanned folder.
 */
package com.lorsavel.music

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.OpenableColumns.DISPLAY_NAME
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    lateinit var webView: WebView
    private val bridge = Bridge(this)
    private var login: WebView? = null
    private var loginProvider = ""
    private var picked: ((String) -> Unit)? = null

    var screenKeepOn = false
        set(on) {
            field = on
            // Because the mask holds only FLAG_KEEP_SCREEN_ON, passing 0 clears that flag and
            // leaves the other window flags as they are.
            window.setFlags(if (on) FLAG_KEEP_SCREEN_ON else 0, FLAG_KEEP_SCREEN_ON)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder("wake", NotificationManagerCompat.IMPORTANCE_HIGH).setName("wake").build())
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(bridge, "MhBridge")
        webView.loadUrl("file:///android_asset/index.html")
        setContentView(webView)
    }

    fun requestLibPicker(callback: (String) -> Unit) {
        // Only one callback is held, so a second request made before a result replaces the first;
        // request code 1 is not checked when the result returns.
        picked = callback
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("audio/*")
            .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The callback is cleared before use, so one result answers one request; a result with no
        // pending callback is ignored.
        val callback = picked ?: return
        picked = null
        if (resultCode != RESULT_OK) return callback("null")
        val clip = data!!.clipData
        val dir = LocalLib.musicDir(this)
        // Multiple selections arrive in clipData and a single one in data. Each file is copied
        // under its display name, or the URI's last segment, and overwrites any file of the same
        // name.
        for (uri in if (clip == null) listOfNotNull(data.data) else (0 until clip.itemCount).map { clip.getItemAt(it).uri }) {
            val name = contentResolver.query(uri, arrayOf(DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment
            contentResolver.openInputStream(uri)!!.use { input -> File(dir, name!!).outputStream().use { input.copyTo(it) } }
        }
        // Answers with the whole folder rescanned, so files copied earlier are listed too.
        callback(JSONObject().put("dir", dir.path).put("tracks", JSONArray(LocalLib.scan(this, dir.path))).toString())
    }

    fun startAppLogin(provider: String) = openLogin(provider, "/m/login")
    fun startWebLogin(provider: String) = openLogin(provider, "/#/login")

    private fun openLogin(provider: String, page: String) {
        // Removes any login view already open without emitting an event, so at most one login view
        // exists.
        exitLogin(false)
        loginProvider = provider
        val view = WebView(this)
        view.settings.javaScriptEnabled = true
        view.webViewClient = object : WebViewClient() {
            // Runs after every page load: the view closes as soon as the provider's session cookie
            // has a value, and otherwise stays open for the next page.
            override fun onPageFinished(v: WebView, url: String) {
                val cm = CookieManager.getInstance()
                if (if (provider == "qq") AuthCookies.qqLoggedIn(AuthCookies.qqCookies(cm))
                    else AuthCookies.neLoggedIn(AuthCookies.neCookies(cm))) exitLogin(true)
            }
        }
        view.loadUrl((if (provider == "qq") QQMusic.api else Netease.api) + page)
        // Added over the main page, so it becomes the second child of the content view.
        addContentView(view, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        login = view
    }

    fun exitLogin(ok: Boolean) {
        val view = login ?: return
        login = null
        (view.parent as ViewGroup).removeView(view)
        if (ok && loginProvider == "qq") bridge.emit("qq:auth:changed", JSONObject().put("loggedIn", true).toString())
        else if (ok) Thread {
            // Runs on a worker thread because fetching the account name is a network request,
            // which Android refuses on the main thread.
            val name = Netease.accountName(AuthCookies.neCookies(CookieManager.getInstance()))
            bridge.emit("auth:changed", JSONObject().put("loggedIn", true).put("name", name).toString())
        }.start()
    }
}
