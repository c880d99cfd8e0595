/*
 * Shows one text document in a WebView. The document kind arrives as a Model ordinal in an intent
 * extra. onCreate resolves it and calls reloadData, which sets the toolbar title and fetches
 * documents on mainScope. It then picks the field matching the model and loads it as
 * base64-encoded HTML. An unknown ordinal, a thrown request, an unsuccessful response or a missing
 * field each end in an "Error" toast.
 */
package com.fenraria.profile_feature.activities.documents

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.webkit.WebView
import android.widget.Toast
import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.network.extensions.safeIsSuccessful
import com.fenraria.profile_feature.R
import kotlinx.coroutines.launch

class GJDocumentsActivity : GJBaseActivity() {

    enum class Model(val apiKey: String, val toolbarTitle: String) {

        TermsOfService("terms", "Terms of Service"),
        PrivacyPolicy("policy", "Privacy Policy"),
        FAQ("faq", "FAQ");

        companion object {

            /**
             * Intent extra key holding the Model ordinal, written by withTypeOfDocument.
             */
            const val kTypeOfDocument = "typeOfDocument"

            const val kApiTerms = "terms"
            const val kApiPolicy = "policy"
            const val kFAQ = "faq"
        }
    }

    private lateinit var webView: WebView

    private var model: Model? = null

    override val layoutId: Int? get() {

        return R.layout.activity_documents
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        webView = this.findViewById(R.id.web_view)

        webView.settings.javaScriptEnabled = true

        // The Int.MIN_VALUE default makes getOrNull return null when the extra is absent, just as
        // any out-of-range ordinal does.
        val index = intent.getIntExtra(Model.kTypeOfDocument, Int.MIN_VALUE)

        model = Model.values().getOrNull(index)

        reloadData()
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {

        // True only for API levels 21 through 25.
        val bugNeedsToBeFixed = (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)

        if (bugNeedsToBeFixed) {

            // On those levels, the override is skipped when the activity's uiMode already equals
            // the application's.
            if (resources.configuration.uiMode == applicationContext.resources.configuration.uiMode) return
        }

        super.applyOverrideConfiguration(overrideConfiguration)
    }

    private fun onError() {

        Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show()
    }

    override fun reloadData() {

        super.reloadData()

        @Suppress("NAME_SHADOWING")

        val model = model ?: run {

            onError()

            return
        }

        setToolbarTitle(model.toolbarTitle)

        @Suppress("NAME_SHADOWING")

        val apiKey = model.apiKey ?: run {

            onError()

            return
        }

        mainScope.launch launch@{

            // runCatching turns a thrown request into null, and takeIf drops unsuccessful
            // responses, so both fall through to the error toast.
            val response = GJEnvironment.documentsService.runCatching { documents(apiKey) }.getOrNull()?.takeIf { it.safeIsSuccessful }?.body()

            @Suppress("NAME_SHADOWING")

            val data = when (this@GJDocumentsActivity.model) {
                Model.TermsOfService -> response?.terms
                Model.PrivacyPolicy -> response?.policy
                Model.FAQ -> response?.faq
                null -> null
            }

            if (data != null) {

                val info = data.toByteArray()

                // Base64 keeps characters such as # and % in the HTML from being read as URL
                // syntax by loadData.
                val base64Body = Base64.encodeToString(info, Base64.NO_PADDING)

                webView.loadData(base64Body, "text/html", "base64")
            } else this@GJDocumentsActivity.onError()
        }
    }
}
