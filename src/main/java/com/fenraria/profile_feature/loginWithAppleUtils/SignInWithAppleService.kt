/*
 * show() gives a new SignInWithAppleFragment the configuration through a field and shows it as a
 * dialog. The fragment loads the authorization page in a WebView and catches the redirect. It
 * turns that redirect's query into a SignInWithAppleResult and reports it through finishWith. The
 * configuration field is the fragment's only link to the callback.
 */
package com.fenraria.profile_feature.loginWithAppleUtils

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import org.json.JSONObject
import java.util.UUID

/**
 * Shows the Sign in with Apple page in a dialog and hands its result to the configuration's
 * callback.
 */
class SignInWithAppleService(
    private val fragmentManager: FragmentManager,
    private val configuration: SignInWithAppleConfiguration
) {
    /**
     * Each call builds a new fragment, so each has its own state and its own isDone.
     */
    fun show() {
        SignInWithAppleFragment().also { it.configuration = configuration }
            .show(fragmentManager, SignInWithAppleFragment::class.java.simpleName)
    }
}

/**
 * A WebView on the authorization page, opened with a random state. The redirect to redirectUri
 * is caught: its state must match, then its code (and "user", on the first authorization) make
 * the result. Closing the dialog cancels.
 */
class SignInWithAppleFragment : DialogFragment() {

    companion object {
        const val authorizationUrl = "https://appleid.apple.com/auth/authorize"
    }

    internal var configuration: SignInWithAppleConfiguration? = null
    /**
     * Sent as the state parameter and compared in onRedirect; any other state gives a Failure,
     * never a Login.
     */
    private val state = UUID.randomUUID().toString()
    /**
     * Set by the first finishWith, so the callback runs at most once per fragment, whichever of
     * onRedirect and onCancel comes first.
     */
    private var isDone = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The callback can't outlive a recreation of the fragment.
        val configuration = configuration ?: run { dismissAllowingStateLoss(); return null }
        return WebView(requireContext()).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                // Returning true keeps the WebView from loading the redirect itself; every other
                // URL loads as usual.
                override fun shouldOverrideUrlLoading(view: WebView, url: String) =
                    url.startsWith(configuration.redirectUri).also { if (it) onRedirect(Uri.parse(url)) }
            }
            loadUrl(Uri.parse(authorizationUrl).buildUpon()
                .appendQueryParameter("response_type", configuration.responseType.value)
                .appendQueryParameter("v", "1.1.1")
                .appendQueryParameter("client_id", configuration.clientId)
                .appendQueryParameter("redirect_uri", configuration.redirectUri)
                .appendQueryParameter("scope", configuration.scope.value)
                .appendQueryParameter("state", state)
                .appendQueryParameter("response_mode", "form_post")
                .build().toString())
        }
    }

    /**
     * The checks run in order: a state mismatch beats everything, then the cancel error, then a
     * missing code. Only with a code does a parseable "user" JSON give a Registration; a missing
     * or unparseable one gives a Login.
     */
    private fun onRedirect(uri: Uri) {
        val code = uri.getQueryParameter("code")
        val result = when {
            uri.getQueryParameter("state") != state ->
                SignInWithAppleResult.Failure(IllegalStateException("The state doesn't match"))
            uri.getQueryParameter("error") == "user_cancelled_authorize" -> SignInWithAppleResult.Cancel
            code == null -> SignInWithAppleResult.Failure(IllegalStateException(uri.getQueryParameter("error")))
            else -> uri.getQueryParameter("user")?.let { user ->
                runCatching { JSONObject(user) }.getOrNull()?.let {
                    // A missing name object leaves both names null; optString gives an empty
                    // string for a missing email, which takeIf turns into null.
                    SignInWithAppleResult.Registration(
                        code,
                        it.optJSONObject("name")?.optString("firstName"),
                        it.optJSONObject("name")?.optString("lastName"),
                        it.optString("email").takeIf { email -> email.isNotEmpty() }
                    )
                }
            } ?: SignInWithAppleResult.Login(code)
        }
        // The result goes out before dismissing; dismissAllowingStateLoss lets this run even after
        // the state is saved.
        finishWith(result)
        dismissAllowingStateLoss()
    }

    /**
     * Back or a tap outside lands here.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        finishWith(SignInWithAppleResult.Cancel)
    }

    private fun finishWith(result: SignInWithAppleResult) {
        if (isDone) return
        isDone = true
        configuration?.callback?.invoke(result)
    }
}
