package com.fenraria.profile_feature.activities.captchaWebView

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.network.GJBaseUrls
import com.fenraria.common.network.getOrDefault

/**
 * The captcha the backend asks for with a 405 on the magic link request. Its page is shown in a
 * WebView; once solved, the page navigates to "window://close" and this screen finishes with
 * RESULT_OK. Going back finishes with RESULT_CANCELED. The caller repeats the request either way.
 */
class GJLoginWebViewActivity : GJBaseActivity() {

    override val layoutId: Int? get() = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    if ("window://close" != url) return false
                    setResult(Activity.RESULT_OK)
                    finish()
                    return true
                }
            }
            loadUrl(GJBaseUrls.currentBackendRegionLiveData.value.getOrDefault().url + captchaPath)
        })
    }

    companion object {
        const val captchaPath = "user/auth/magic-link/captcha"
    }
}
