package com.fenraria.common.activities.bannerWebView

import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import com.fenraria.common.R
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.activities.clearAllNotifications
import com.fenraria.common.network.extensions.toAndroidURIOrNull

class BannerWebViewActivity : GJBaseActivity() {
    companion object {
        const val kExtraUrl = "EXTRA_URL"
    }

    // Rebuilds the passed URL from its scheme, authority and path only.
    private fun getUrlWithQueryParameters(): String? {
        // If the extras bundle is missing, the string is missing or the URL can't be parsed, every
        // later step becomes null, so onCreate loads nothing.
        val builder = this.intent?.extras
                ?.getString(kExtraUrl)
                ?.toAndroidURIOrNull
                ?.let {
                    Uri.Builder()
                            .scheme(it.scheme)
                            .encodedAuthority(it.encodedAuthority)
                            .path(it.path)
                }

        return builder?.build()?.toString()
    }

    override val layoutId: Int? = R.layout.activity_banner_web_view

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<WebView>(R.id.web_view).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // Returning true for every URL keeps navigation in this WebView. The close
                    // address finishes the activity, and anything else is loaded here explicitly.
                    if("window://close" == url) {
                        finish()
                    } else {
                        view.loadUrl(url)
                    }
                    return true
                }
            }
        }.run {
            // The receiver here is the WebView returned by apply. The client is already installed,
            // so the first page load goes through it too.
            getUrlWithQueryParameters()?.let {
                loadUrl(it)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        this.clearAllNotifications()
    }
}
