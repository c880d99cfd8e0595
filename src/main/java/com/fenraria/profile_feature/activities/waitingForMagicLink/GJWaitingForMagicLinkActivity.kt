/*
 * Shows the address a magic link was sent to and offers three ways on: opening an email app,
 * requesting a new link for that address, or scanning a QR code once camera permission is granted.
 * The address comes from the launching intent's "email" extra and is shown by reloadData. The QR
 * screen is started for result with the companion's request code. onActivityResult then consumes
 * the returned hash and closes this screen with RESULT_OK.
 */
package com.fenraria.profile_feature.activities.waitingForMagicLink

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.activities.startOn
import com.fenraria.common.utils.getEmailOrNull
import com.fenraria.profile_feature.R
import com.fenraria.profile_feature.activities.login.GJQRLoginActivity
import com.fenraria.profile_feature.useCases.magicLink.GJConsumeMagicLinkUseCase
import com.fenraria.profile_feature.useCases.magicLink.GJMagicLinkRequestUseCase
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import permissions.dispatcher.ktx.constructPermissionsRequest

class GJWaitingForMagicLinkActivity : GJBaseActivity() {
    override val layoutId: Int get() = R.layout.activity_waiting_for_magic_link
    private lateinit var viewModel: ViewModel

    private lateinit var emailTextView: TextView

    internal val emailFromIntent: String?
        get() {
            // Read again from the intent on every access and passed through getEmailOrNull; a
            // missing extra gives null.
            return intent.getStringExtra("email")?.getEmailOrNull()
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ViewModel::class.java)

        // hook button open email app
        findViewById<Button>(R.id.button_open_email_app).setOnClickListener {
            // open email app
            Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }?.let {
                // With no app matching the email selector, startActivity throws and the tap does
                // nothing.
                try {
                    startActivity(it)
                } catch (e: ActivityNotFoundException) {
                    // No email app is available
                }
            }
        }
        // hook text view dint receive email
        findViewById<View>(R.id.text_view_dint_receive_email).setOnClickListener {
            // request a new magic link
            CoroutineScope(Dispatchers.Default).launch {
                // Runs on the default dispatcher; when the intent has no usable email, an empty
                // string is sent to the request use case.
                GJMagicLinkRequestUseCase(this@GJWaitingForMagicLinkActivity.emailFromIntent.orEmpty()).execute(this@GJWaitingForMagicLinkActivity)
            }
        }

        findViewById<Button>(R.id.button_open_qr_code).setOnClickListener {
            // After an earlier refusal, the rationale dialog offers this app's settings page
            // instead; the trailing block runs only once the permission is granted.
            constructPermissionsRequest(Manifest.permission.CAMERA, onShowRationale = {
                // show dialog
                AlertDialog.Builder(this)
                    .setTitle(com.fenraria.greenjinncoupons.R.string.camera_permission_refused_title)
                    .setMessage(com.fenraria.greenjinncoupons.R.string.camera_permission_refused_message)
                    .setPositiveButton(com.fenraria.greenjinncoupons.R.string.camera_permission_refused_positive_button) { dialog, which ->
                        // launch settings
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        // A package URI carrying this app's name makes the settings screen open
                        // this app's details.
                        val uri = Uri.fromParts("package", packageName, null)
                        intent.setData(uri)
                        intent.startOn(this@GJWaitingForMagicLinkActivity)
                    }
                    .setNegativeButton(com.fenraria.greenjinncoupons.R.string.camera_permission_refused_negative_button) { dialog, which ->
                        // Do nothing
                    }
                    .setCancelable(true)
                    .show()
            }) {
                startActivityForResult(
                    Intent(this, GJQRLoginActivity::class.java),
                    kHashToConsumeCode
                )
            }.launch()
        }

        emailTextView = findViewById<TextView>(R.id.text_view_email)

        // Must come after the text view lookup, because reloadData writes into it.
        reloadData()

    }

    override fun reloadData() {
        super.reloadData()
        emailTextView.text = emailFromIntent
    }

    companion object {
        const val kHashToConsume = "kHashToConsume"
        /**
         * Picked once when the class loads, in the range 0 to 9998; onActivityResult compares
         * against this same value.
         */
        val kHashToConsumeCode = Random().nextInt(9999)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == kHashToConsumeCode && resultCode == Activity.RESULT_OK) {
            // Null when the QR screen returned no hash extra; it is passed on unchanged.
            val hashToConsume = data?.getStringExtra(kHashToConsume)
            GJConsumeMagicLinkUseCase(hashToConsume).executeAsync(
                this
            ) {
                // Reached from the consume use case's callback, not directly after the call.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

}
