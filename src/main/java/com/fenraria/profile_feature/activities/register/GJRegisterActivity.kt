/*
 * Runs one step of a multi-step sign-up (name, gender, date of birth, done). Each step is its own
 * instance of this activity, and the step is picked by the register values passed in the intent.
 * onCreate must first find the views, then load the values from the intent, and only then reload
 * data. The one registerValues object holds all state: inputs write into it, and it is handed on
 * to the next step's intent. A RESULT_OK from a later step or from the final update is passed
 * back, so every stacked step closes together.
 */
package com.fenraria.profile_feature.activities.register

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.android.material.textfield.TextInputEditText
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.activities.startOn
import com.fenraria.common.activities.startWithFinishOnSuccessRequestCode
import com.fenraria.common.models.GJMutableRegisterValues
import com.fenraria.common.models.Gender
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.getRegistrationDrawableResId
import com.fenraria.common.models.isValid
import com.fenraria.common.useCase.GJUpdateUserUseCase
import com.fenraria.common.utils.GJColors
import com.fenraria.common.utils.GJTimeUtils
import com.fenraria.common.utils.safeFormat
import com.fenraria.profile_feature.R
import com.fenraria.profile_feature.activities.documents.GJDocumentsActivity
import com.fenraria.profile_feature.activities.documents.withTypeOfDocument

import java.util.Calendar
import java.util.GregorianCalendar

import kotlinx.coroutines.launch

class GJRegisterActivity : GJBaseActivity() {
    override val layoutId: Int? get() = R.layout.activity_register

    // region Fields
    private lateinit var viewName: View
    private lateinit var nextName: View

    private lateinit var viewGender: View
    private lateinit var registrationNextGender: View

    private lateinit var viewDate: View
    private lateinit var viewDone: View
    private lateinit var viewProgress: View
    private lateinit var viewProgress1: View
    private lateinit var viewProgress2: View
    private lateinit var viewProgress3: View

    private lateinit var fieldFirstName: TextInputEditText
    private lateinit var fieldLastNameEditText: TextInputEditText

    private lateinit var termsServiceButton: Button
    private lateinit var privacyPolicyButton: Button

    private lateinit var fieldGender: ImageView

    private lateinit var fieldDay: TextView
    private lateinit var fieldMonth: TextView
    private lateinit var fieldYear: TextView
    private lateinit var dateFieldsView: View

    private lateinit var registrationCompleteView: View

    /**
     * Holds all answers for the whole flow: filled from the intent, changed by the inputs and
     * validation, then sent on to the next step or finalized for the update call.
     */
    private val registerValues: GJMutableRegisterValues =
        GJMutableRegisterValues()
    // endregion

    // region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        collectUIObjects()
        render()
        setupTouchInteractions()
        setupEditTexts()
        collectValuesFromIntent()
        reloadData()
        setupTextWatchers()
    }
    // endregion

    // region initial render
    private fun collectUIObjects() {
        viewName = findViewById(R.id.gj_layout_registration_name)
        nextName = findViewById(R.id.registration_next_name)

        viewGender = findViewById(R.id.registration_view_gender)
        registrationNextGender = findViewById(R.id.registration_next_gender)

        viewDate = findViewById(R.id.gj_layout_registration_date_of_birth)

        viewProgress = findViewById(R.id.gj_layout_registration_progress)
        viewProgress1 = findViewById(R.id.registration_progress_1)
        viewProgress2 = findViewById(R.id.registration_progress_2)
        viewProgress3 = findViewById(R.id.registration_progress_3)
        fieldFirstName = findViewById(R.id.field_first_name)
        fieldLastNameEditText = findViewById(R.id.field_last_name)

        fieldGender = findViewById(R.id.field_gender)
        fieldDay = findViewById(R.id.field_day)
        fieldMonth = findViewById(R.id.field_month)
        fieldYear = findViewById(R.id.field_year)
        dateFieldsView = findViewById(R.id.date_fields)

        registrationCompleteView = findViewById(R.id.registration_complete)

        termsServiceButton = findViewById(R.id.termsServiceButton)
        privacyPolicyButton = findViewById(R.id.privacyPolicyButton)
    }

    private fun collectValuesFromIntent() {
        // The values arrive as a serialized map in a string extra; an empty map resets the answers
        // instead of applying them.
        val map = GJMap(intent.getStringExtra(IntentBuilder.kRegisterValuesMap))
        if (map.isEmpty()) {
            registerValues.clear()
        } else {
            registerValues.set(map)
        }
    }

    private fun setupEditTexts() {
        // The keyboard's Done key on the last-name field does the same as the Next button.
        fieldLastNameEditText.imeOptions = EditorInfo.IME_ACTION_DONE
        fieldLastNameEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onRegistrationNextNameClick()
                true
            } else {
                false
            }
        }
    }

    /**
     * Registered after reloadData, so the setText calls made there for the NAME step do not write
     * back into registerValues; from then on every edit is copied into it.
     */
    private fun setupTextWatchers() {
        fieldFirstName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                onFieldFirstNameTextChanged()
            }

            override fun afterTextChanged(s: Editable) {}
        })
        fieldLastNameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                onFieldLastNameTextChanged()
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    private fun setupTouchInteractions() {
        nextName.setOnClickListener { onRegistrationNextNameClick() }
        dateFieldsView.setOnClickListener { onDateFieldsClick() }
        registrationCompleteView.setOnClickListener { onRegistrationCompleteClick() }

        // A touch listener is used instead of a click listener because the side of the image that
        // was touched decides the gender.
        fieldGender.setOnTouchListener { v, event ->
            onFieldGenderClick(v, event)
        }

        registrationNextGender.setOnClickListener { onRegistrationNextGenderClick() }
        termsServiceButton.setOnClickListener { showTermsOnDocumentActivity() }
        privacyPolicyButton.setOnClickListener { showPrivacyPolicyOnDocumentActivity() }
    }

    fun showPrivacyPolicyOnDocumentActivity() {
        Intent(this, GJDocumentsActivity::class.java)
            .withTypeOfDocument(GJDocumentsActivity.Model.PrivacyPolicy)
            .startOn(this)
    }

    fun showTermsOnDocumentActivity() {
        Intent(this, GJDocumentsActivity::class.java)
            .withTypeOfDocument(GJDocumentsActivity.Model.TermsOfService)
            .startOn(this)
    }

    override fun render() {
        super.render()
        // Blank title on a green toolbar with a white back arrow; the DONE step hides the toolbar
        // later.
        setToolbarTitle("")
        toolbar?.setBackgroundColor(GJColors.getOrRandom(com.fenraria.greenjinncoupons.R.color.default_green))
        supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow_white)
    }
    // endregion

    override fun reloadData() {
        super.reloadData()

        // Only the panel for the current step is made visible; an unknown or null step shows no
        // panel but still refreshes the gender image and the progress bar below.
        when (registerValues.currentStep) {
            GJMutableRegisterValues.Step.NAME -> {
                // region Name
                fieldFirstName.setText(registerValues.firstName)
                fieldLastNameEditText.setText(registerValues.lastName)

                viewName.visibility = View.VISIBLE
                // endregion
            }
            GJMutableRegisterValues.Step.GENDER -> {
                // region Gender
                viewGender.visibility = View.VISIBLE
                // endregion
            }
            GJMutableRegisterValues.Step.DATE_OF_BIRTH -> {
                // region Date of birth
                reloadDataForDateUIObjects()

                viewDate.visibility = View.VISIBLE

                // endregion
            }
            GJMutableRegisterValues.Step.DONE -> {
                // region Done
                viewDone.visibility = View.VISIBLE

                // The DONE screen uses a white page background and hides the toolbar; the status
                // bar colour can only be set from API 21, hence the version check.
                findViewById<View>(android.R.id.content).setBackgroundColor(
                    GJColors.getOrRandom(
                        com.fenraria.greenjinncoupons.R.color.white
                    )
                )
                hideToolbar()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    window.statusBarColor = GJColors.getOrRandom(com.fenraria.greenjinncoupons.R.color.white)
                }
            }
            else -> {
            }
        }
        // These run for every step, so the gender image and progress dots always match
        // registerValues.
        reloadDataForGenderUIObjects()
        reloadDataForProgressUIObjects()
    }

    private fun reloadDataForProgressUIObjects() {
        // A missing index counts as step 1; zero or less hides the bar. Example: i = 2 makes dots
        // 1 and 2 opaque and dot 3 half-transparent; i = 3 makes all three opaque.
        val i = registerValues.currentStepIndex ?: 1
        if (i <= 0) {
            viewProgress.visibility = View.GONE
            return
        }
        viewProgress.visibility = View.VISIBLE

        viewProgress1.alpha = 1f
        viewProgress2.alpha = if (i > 1) 1f else 0.5f
        viewProgress3.alpha = if (i > 2) 1f else 0.5f
    }

    private fun reloadDataForGenderUIObjects() {
        fieldGender.setImageResource(registerValues.gender.getRegistrationDrawableResId())
    }

    private fun reloadDataForDateUIObjects() {
        // With no stored date, the day, month and year fields keep their layout text.
        val dateOfBirth = registerValues.dateOfBirth ?: return
        val cal = GregorianCalendar()
        cal.time = dateOfBirth
        fieldDay.text = cal.get(Calendar.DAY_OF_MONTH).toString()
        // The month is shown as a short name, and the day and year as numbers, matching what the
        // picker callback writes.
        fieldMonth.text = GJTimeUtils.monthShortNameOnlyFormat.format(dateOfBirth)
        fieldYear.text = cal.get(Calendar.YEAR).toString()
    }

    override fun onBackPressed() {
        // On the DONE step, back skips the base class's handling and simply finishes this screen.
        if (registerValues.currentStep == GJMutableRegisterValues.Step.DONE) {
            finish()
            return
        }

        super.onBackPressed()
    }

    // region Input
    fun onFieldFirstNameTextChanged() {
        registerValues.firstName = fieldFirstName.text?.toString()
    }

    fun onFieldLastNameTextChanged() {
        registerValues.lastName = fieldLastNameEditText.text?.toString()
    }

    private fun onRegistrationNextNameClick() {
        // Reads the fields again rather than trusting the watchers, then trims every character up
        // to and including space (spaces and control characters) before it validates.
        registerValues.firstName = fieldFirstName.text?.toString()
        registerValues.lastName = fieldLastNameEditText.text?.toString()

        if (registerValues.firstName != null)
            registerValues.firstName = registerValues.firstName!!.trim { it <= ' ' }
        if (registerValues.lastName != null)
            registerValues.lastName = registerValues.lastName!!.trim { it <= ' ' }

        // The names are only checked here, after trimming, so leading or trailing blanks do not
        // count toward the minimum length.
        if (isFirstNameValid())
            showRegisterActivity()
    }

    private fun onRegistrationNextGenderClick() {
        if (!isGenderValid()) return

        showRegisterActivity()
    }

    private fun onFieldGenderClick(v: View, event: MotionEvent): Boolean {
        // Only ACTION_DOWN picks a gender; returning true there claims the gesture, and later
        // events of the same gesture return false.
        if (MotionEvent.ACTION_DOWN != event.action) {
            return false
        }

        // A touch on the left half of the image selects female, the right half male
        registerValues.gender = if (event.x < v.width / 2) {
            Gender.Female
        } else {
            Gender.Male
        }

        reloadDataForGenderUIObjects()
        return true
    }

    private fun onDateFieldsClick() {
        showDatePickerFragment()
    }

    private fun onRegistrationCompleteClick() {
        // Only the presence of a date is checked before the update is sent.
        if (!isDateOfBirthValid()) return

        // Runs in mainScope; the use case gets showMessage to report problems, and only on success
        // does this screen set RESULT_OK and finish, which then closes the earlier steps through
        // onActivityResult.
        mainScope.launch {
            val values = registerValues.toFinalized
            val useCase = GJUpdateUserUseCase(::showMessage, values)
            useCase.execute(this@GJRegisterActivity)
            if (useCase.isSuccessful) {
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    private fun showDatePickerFragment() {
        // The callback fills all three date fields and stores the chosen date; the picker opens at
        // the stored date, which may be null.
        GJDatePickerFragment().also { picker ->
            picker.onDateSet = {
                fieldDay.text = GJTimeUtils.dayOfMonthOnlyFormat.safeFormat(it)
                fieldMonth.text = GJTimeUtils.monthShortNameOnlyFormat.safeFormat(it)
                fieldYear.text = GJTimeUtils.yearOnlyFormat.safeFormat(it)
                registerValues.dateOfBirth = it
            }
            picker.date = registerValues.dateOfBirth

            // kDatePicker is the fragment tag for the picker.
            picker.show(supportFragmentManager, kDatePicker)
        }
    }

    fun showMessage(message: String?) {
        // Does not build a dialog for an activity that is closing or destroyed, because its window
        // is going away; a null message is ignored.
        if (isFinishing || isDestroyed || message == null) return

        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.button_ok) { _, _ -> }
            .setCancelable(true)
            .show()
    }

    private fun showRegisterActivity() {
        // Builds the next screen's intent from the current answers; if the builder returns null,
        // nothing is started.
        val intent = IntentBuilder().with(registerValues).with(this).build()
        // The launch uses a request code that onActivityResult checks as
        // finishOnSuccessRequestCode.
        intent?.startWithFinishOnSuccessRequestCode(this)
    }
    // endregion

    // region activity
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK from the launched step closes this one; any other result leaves it
        // open, so the user comes back to this step and can change the answers.
        when (requestCode) {
            finishOnSuccessRequestCode ->
            {
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK)
                    finish()
                }
            }
        }
    }
    // endregion

    companion object
    {
        const val kDatePicker = "timePicker"
        const val kMessageValidateEmail = "message_validate_email"
        const val kMessageTag = "message"
    }

    // region validation
    private fun isFirstNameValid() : Boolean
    {
        // A null name counts as length 0, and the first name is checked before the last, so only
        // one toast is shown. Example: "Al" and "B" pass the first check (length 2) but fail the
        // second (length 1).
        val toastTag: Int? = if (registerValues.firstName?.length ?: 0 < 2) {
            com.fenraria.common.R.string.not_valid_first_name_toast_message
        } else if (registerValues.lastName?.length ?: 0 < 2) {
            com.fenraria.common.R.string.not_valid_second_name_toast_message
        } else null

        if(toastTag == null) return true

        Toast.makeText(this, toastTag, Toast.LENGTH_SHORT).show()
        return false
    }

    private fun isGenderValid() : Boolean
    {
        // Whether a gender counts as chosen is left entirely to Gender.isValid; a failed check
        // shows a toast and keeps the user on this step.
        if (registerValues.gender.isValid()) return true

        Toast.makeText(this, com.fenraria.common.R.string.select_your_gender_toast_message, Toast.LENGTH_SHORT).show()
        return false
    }

    private fun isDateOfBirthValid() : Boolean
    {
        // Any non-null date passes; no range or age check is done here.
        if (registerValues.dateOfBirth != null) return true

        Toast.makeText(this, com.fenraria.common.R.string.enter_your_date_of_birth_toast_message, Toast.LENGTH_SHORT).show()
        return false
    }
    // endregion
}
