package com.fenraria.profile_feature.activities.waitingForEmailActivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.profile_feature.R
import com.fenraria.profile_feature.useCases.emails.GJReSendEmailUseCase
import kotlinx.coroutines.launch

/**
 * Waits while the user confirms their email, and closes with RESULT_OK once the user info reports
 * the email as validated.
 */
class GJWaitingForEmailActivity : GJBaseActivity() {
    override val layoutId: Int get() = R.layout.activity_waiting_for_email
    private lateinit var viewModel: ViewModel

    private lateinit var emailTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ViewModel::class.java)

        // hook button open email app
        findViewById<Button>(R.id.button_open_email_app).setOnClickListener {
            // open email app, only if one can handle the intent
            Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL).takeIf {
                // Without this check, startActivity would throw when no app handles the email
                // category.
                it.resolveActivity(packageManager) != null
            }?.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }?.let {
                startActivity(it)
            }
        }
        // hook text view dint receive email
        findViewById<View>(R.id.text_view_dint_receive_email).setOnClickListener {
            // launch re send email usecase
            GJReSendEmailUseCase(false).executeAsync(this, null)
        }

        emailTextView = findViewById<TextView>(R.id.text_view_email)

        viewModel.wireObserver(this) {
            // A null user info clears the shown email.
            emailTextView.text = it?.email
        }

    }

    override fun onResume() {
        super.onResume()
        // refresh the config and the user info, then close once the email is validated; the
        // shared source holds the refreshed user info before this screen's copy is posted
        this.mainScope.launch {
            GJEnvironment.configDataSource.refresh()
            GJEnvironment.userInfoDataSource.refresh()
            if (GJEnvironment.userInfoDataSource.userInfoLiveData.value?.isEmailValidated == true) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

}
