/*
 * Runs the PayPal connect sign-in inside a WebView and hands the resulting authorization code back
 * to the calling activity. onCreate makes a random state, builds the authorization URL with it and
 * the redirect URI, and loads that URL. The WebViewClient sees each navigation. When a URL
 * contains the redirect URI, it reads the query, checks that the state matches and that a code is
 * present, then returns the code as an activity result and finishes. Every other URL is loaded in
 * the same WebView.
 */
package com.fenraria.profile_feature.activities.paypalConnect

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.network.extensions.queryParameters
import java.net.URI
import java.security.SecureRandom

class GJPayPalConnectActivity : GJBaseActivity() {

    companion object {
        private val payPalClientId by lazy {
            "YOUR_PAYPAL_CLIENT_ID"
        }

        private val payPalBaseURL by lazy {
            "www.paypal.com"
        }

        /**
         * The same string is sent as the redirect_uri parameter and matched as a substring in
         * shouldOverrideUrlLoading, so changing it changes both.
         */
        const val redirectURI = "fenraria://validate.com"
    }

    override val layoutId: Int? get() = com.fenraria.common.R.layout.activity_paypal_connect

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A random state is sent with the authorization request as an anti-forgery measure.
        val state = SecureRandom().nextInt()

        val webView = findViewById<WebView>(com.fenraria.greenjinncoupons.R.id.web_view)

        webView.settings.javaScriptEnabled = true

        webView.webViewClient = object: WebViewClient() {
            // Returning true after view.loadUrl keeps every page inside this WebView rather than
            // passing it to another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                // This is a substring check, not a prefix match, so any URL containing the
                // redirect URI, query included, enters this branch.
                if (url.contains(redirectURI)) {

                    val keyValues = URI(url).queryParameters
                    // Verify that the state from the redirect matches the one sent for the authorization request.
                    if (keyValues.getInt("state") != state) {
                        view.loadUrl(url)
                        return true
                    }

                    // Extract and return the authorization code.
                    val paypalAuthorizationCode = keyValues.getString("code", null)

                    // If there is no code, as on a redirect that carries only an error, the
                    // activity stays open and sets no result.
                    if (paypalAuthorizationCode == null) {
                        view.loadUrl(url)
                        return true
                    }

                    // Callers read the code from the "kPaypalAuthorizationCodeKey" extra of the
                    // RESULT_OK intent.
                    setResult(Activity.RESULT_OK, Intent().putExtra("kPaypalAuthorizationCodeKey", paypalAuthorizationCode))
                    finish()
                    return false
                }
                view.loadUrl(url)
                return true
            }
        }

        val url = Uri.Builder()
            .scheme("https")
            .authority(payPalBaseURL)
            .appendPath("connect")
            .appendQueryParameter("flowEntry", "static")
            .appendQueryParameter("client_id", payPalClientId)
            .appendQueryParameter("scope", "openid profile email")
            .appendQueryParameter("state", state.toString())
            .appendQueryParameter("redirect_uri", redirectURI)
            .build()
            .toString()

        webView.loadUrl(url)
    }
}
