package com.fenraria.profile_feature.activities.email

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.utils.isEmail
import com.fenraria.profile_feature.R
import com.fenraria.profile_feature.useCases.magicLink.GJMagicLinkRequestUseCase
import java.util.Random
import kotlinx.coroutines.launch

/**
 * Activity class that handles email authentication.
 */
class GJEmailActivity : GJBaseActivity() {
    private lateinit var textInputEditText: TextInputEditText
    private lateinit var textInputLayout: TextInputLayout
    private lateinit var imageView: ImageView
    private lateinit var textViewTitle: TextView
    private var magicLinkRequestUseCase: GJMagicLinkRequestUseCase? = null

    /**
     * Gets the layout resource ID for this activity.
     *
     * @return The layout resource ID.
     */
    override val layoutId: Int?
        get() = R.layout.activity_email

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        textInputEditText = findViewById(R.id.text_input_edit_text)
        textInputLayout = findViewById(R.id.text_input_layout)
        imageView = findViewById(R.id.image_view)
        textViewTitle = findViewById(R.id.text_view_title)

        // The boolean result is ignored here, so a tap with an invalid address does nothing
        // visible.
        imageView.setOnClickListener { onEmailConfirmationRequested() }

        // Only the Facebook raw value selects the Facebook title. A missing or unrecognised origin
        // falls back to the default Email title.
        if (GJEmailLoginOrigin.fromRawValue(extrasMap.getInt(originKey)) == GJEmailLoginOrigin.Facebook) {
            textViewTitle.text = getString(R.string.login_with_email_via_facebook_title)
        } else {
            textViewTitle.text = getString(R.string.login_with_email_via_title)

        }
        textInputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                reloadData()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // The `&&` short-circuits, so only the Done action starts a request. The key press is
        // consumed only when a request actually started; otherwise the default IME handling runs.
        textInputEditText.setOnEditorActionListener { _, actionId, _ ->
            actionId == EditorInfo.IME_ACTION_DONE && onEmailConfirmationRequested()
        }
    }

    /**
     * Requests a magic link for the entered email address.
     *
     * @return True if the entered text is a valid email and the request was started, otherwise false.
     */
    private fun onEmailConfirmationRequested(): Boolean {
        // Text that is not a valid email stops here, so no request is launched and the caller sees
        // false.
        val email = textInputEditText.text.toString().let { if (it.isEmail()) it else null } ?: return false

        mainScope.launch {

            GJMagicLinkRequestUseCase(email).also { magicLinkRequestUseCase = it }.run {
                execute(this@GJEmailActivity)
                // Only failure gets feedback here. On success the screen stays open and is closed
                // only through onActivityResult.
                if (isSuccessful.not()) {
                    AlertDialog.Builder(this@GJEmailActivity)
                        .setMessage(R.string.S3A_message)
                        .setPositiveButton(
                            R.string.ok
                        ) { dialog, _ -> dialog.dismiss() }
                        .show()
                }
            }
        }

        // This is true as soon as the coroutine is launched, before the outcome is known. A
        // failure is reported later by the dialog.
        return true
    }

    /**
     * Finishes this activity when a flow started with the finish-on-success request code succeeds.
     *
     * @param requestCode The request code.
     * @param resultCode The result code.
     * @param data The intent data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The captcha screen's result goes to the request that asked for it, which repeats itself.
        if (magicLinkRequestUseCase?.onActivityResult(this, requestCode, resultCode, data) == true) return
        // Only a successful result for the finish-on-success code closes this screen. Any other
        // code or a cancelled result keeps it open.
        if (resultCode == Activity.RESULT_OK &&
            requestCode == GJBaseActivity.finishOnSuccessRequestCode
        ) {
            finish()
        }
    }

    override fun reloadData() {
        super.reloadData()
    }

    companion object {
        /**
         * Extras key for the email login origin.
         */
        const val originKey = "kGJEmailActivityKey"

        /**
         * Request code for identifying the email login activity.
         */
        val requestCode: Int by lazy {
            // This is drawn once per process, in 0 to 9998, and then stays fixed. It can differ
            // between app launches.
            Random().nextInt(9999)
        }

        /**
         * Enumeration representing the origin of the email login.
         *
         * @property rawValue Raw integer value representing the email login origin.
         */
        enum class GJEmailLoginOrigin(val rawValue: Int) {
            /** Email login requested directly. */
            Email(0),
            /** Email login requested from the Facebook flow. */
            Facebook(1);

            companion object {
                /**
                 * Returns the default value for the `GJEmailLoginOrigin` enum.
                 *
                 * @return The default value.
                 */
                val default: GJEmailLoginOrigin
                    get() = defaultOrigin

                /**
                 * Returns a `GJEmailLoginOrigin` corresponding to the specified raw value.
                 *
                 * @param o The raw value.
                 * @return The corresponding `GJEmailLoginOrigin`.
                 */
                fun fromRawValue(o: Any?): GJEmailLoginOrigin {
                    // This is an equality check against an Int. Null, non-Int values and any
                    // number other than 1 all map to the default.
                    return if (o == Facebook.rawValue) {
                        Facebook
                    } else {
                        default
                    }
                }

                /**
                 * The default origin for email authentication.
                 */
                private val defaultOrigin = Email
            }
        }
    }
}
