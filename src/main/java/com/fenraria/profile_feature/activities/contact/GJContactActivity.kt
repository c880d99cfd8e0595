/*
 * Shows a contact form with subject and message fields, optionally prefilled from intent extras,
 * and sends it through GJContactUseCase when the send menu item is chosen. onCreate binds the
 * views before reading the extras, because the extras are written straight into the text fields.
 * Additional info from the caller is kept out of the form and appended to the message only at send
 * time. On success the form is cleared and the screen closes two seconds later.
 */
package com.fenraria.profile_feature.activities.contact

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.models.UserInfo
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.tracking.GJEventsManager
import com.fenraria.profile_feature.R
import com.fenraria.profile_feature.useCases.GJContactUseCase
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GJContactActivity : GJBaseActivity() {

    /**
     * Keys a caller puts in the launching intent's extras; each one is optional and is read as
     * null when absent.
     */
    companion object {
        const val kAdditionalInfo = "kAdditionalInfo"
        const val kPrefilledSubject = "kPrefilledSubject"
        const val kPrefilledBody = "kPrefilledBody"
    }
    override val layoutId: Int? get() = R.layout.activity_contact

    private lateinit var subjectEditText: EditText
    private lateinit var messageEditText: EditText

    private var additionalInfo: String? = null
    private var prefilledSubject: String? = null
    private var prefilledBody: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val nav = getString(R.string.nav_contact)
        setToolbarTitle(nav)

        // Must run before collectDataFromIntent, which calls setText on these lateinit fields and
        // would throw if they were not yet assigned.
        collectUIObjects()

        collectDataFromIntent()
    }

    private fun collectUIObjects() {

        subjectEditText = findViewById(R.id.editTextSubject)
        messageEditText = findViewById(R.id.editTextMessage)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.send, menu)
        return true
    }

    private fun collectDataFromIntent() {
        val extrasMap = this.extrasMap

        additionalInfo = extrasMap.getString(kAdditionalInfo, null)

        prefilledSubject = extrasMap.getString(kPrefilledSubject, null)
        subjectEditText.setText(prefilledSubject)

        prefilledBody = extrasMap.getString(kPrefilledBody, null)
        messageEditText.setText(prefilledBody)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_send -> {
                mainScope.launch {

                    GJEventsManager.track("Contact us", GJMap.withKeyValue("Sends_enquiry", "Yes"))

                    // Hidden additional info is appended after a blank line, so message "Hi" with
                    // info "v2" becomes "Hi\n\nv2".
                    var message: String = messageEditText.text.toString()
                    if (this@GJContactActivity.additionalInfo != null) {
                        message += "\n\n${this@GJContactActivity.additionalInfo}"
                    }
                    val subject: String = subjectEditText.text.toString()

                    // Takes the current LiveData snapshot without observing it, so this may be
                    // null if no user info is loaded yet.
                    val userInfo: UserInfo? = GJEnvironment.userInfoDataSource.userInfoLiveData.value

                    val useCase = GJContactUseCase(subject = subject, message = message, userInfo = userInfo)
                    useCase.execute(this@GJContactActivity)

                    // On failure the fields keep their text so the user can retry. Only after
                    // success are they cleared, followed by a 2000 ms pause before the activity
                    // finishes.
                    if (useCase.isSuccessful == false) return@launch

                    subjectEditText.text.clear()
                    messageEditText.text.clear()

                    delay(2000)
                    finish()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
