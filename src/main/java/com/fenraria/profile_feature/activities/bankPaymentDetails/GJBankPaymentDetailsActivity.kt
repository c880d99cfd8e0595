/*
 * Lets the user enter or edit bank account details and send them to the user service. onCreate
 * binds the views, attaches listeners, reads any existing details from the intent and copies them
 * into the fields. The sort code is split across three fields, and focus moves forward once a
 * field holds two characters. Tapping the save menu item checks the inputs, then runs the update
 * in a coroutine while a spinner shows. The outcome becomes the activity result; on failure an
 * alert is shown, and on success an event is tracked and the screen closes.
 */
package com.fenraria.profile_feature.activities.bankPaymentDetails

import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.activities.getMapFromExtra
import com.fenraria.common.models.PaymentDetails
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.toActivityResult
import com.fenraria.common.network.extensions.safeIsSuccessful
import com.fenraria.common.network.requests.GJUpdateBankAccountRequest
import com.fenraria.common.tracking.GJEventsManager
import com.fenraria.common.utils.toSortCodeOrNull
import com.fenraria.common.utils.isValidBankAccount
import com.fenraria.common.utils.isValidBankHolderName
import com.fenraria.profile_feature.R
import kotlinx.coroutines.launch

class GJBankPaymentDetailsActivity : GJBaseActivity() {

	private lateinit var accountNumberEditText : EditText
	private lateinit var holderNameEditText : EditText
	private lateinit var networkSpinner: ProgressBar
	private lateinit var sortCodeEditText1 : EditText
	private lateinit var sortCodeEditText2 : EditText
	private lateinit var sortCodeEditText3 : EditText

	/**
	 * Stays null when the extra is missing, its map is empty or the details are of another type,
	 * and reloadData then leaves every field as it is.
	 */
	private var paymentDetails: PaymentDetails? = null

	companion object{
		const val kPaymentDetails = "payment_details"
	}

	override val layoutId: Int? get() {
		return R.layout.activity_bank
	}

	/**
	 * Reads the three sort-code fields in on-screen order, so their order in the list must match
	 * the layout; a null result makes onSave stop.
	 */
	private val validSortCodeOrNull : String?
		get(){
			val components = listOf(
				sortCodeEditText1.text.toString(),
				sortCodeEditText2.text.toString(),
				sortCodeEditText3.text.toString()
			)
			return components.toSortCodeOrNull
		}

	private val isAccountNumberValid : Boolean
		get() = accountNumberEditText.text.toString().isValidBankAccount()
	private val isHolderNameValid : Boolean
		get() = holderNameEditText.text.toString().isValidBankHolderName()

	/**
	 * collectUIObjects must run first because the later calls touch the lateinit views.
	 * collectAccountPropertiesFromIntent must come before reloadData, or the fields are never
	 * prefilled.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		collectUIObjects()
		setupEditTexts()

		setupToolbar()

		collectAccountPropertiesFromIntent()

		reloadData()
	}

	private fun collectAccountPropertiesFromIntent(){
		val map = intent.getMapFromExtra(kPaymentDetails)?.takeIf { it.isNotEmpty() } ?: return
		// Only bank-account details are kept; any other type returns and leaves paymentDetails
		// null.
		val paymentDetails = PaymentDetails(map).takeIf { it.type == PaymentDetails.Type.BankAccount } ?: return
		this.paymentDetails = paymentDetails
	}

	private fun setupEditTexts(){
		sortCodeEditText1.addTextChangedListener(object : TextWatcher{
			override fun afterTextChanged(s: Editable) {}
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			// This also fires for setText in reloadData, so prefilling "12", "34" and "56" moves
			// focus through all three fields to the holder name.
			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
				onSortCode1TextChanged()
			}
		})
		sortCodeEditText2.addTextChangedListener(object : TextWatcher{
			override fun afterTextChanged(s: Editable) {}
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
				onSortCode2TextChanged()
			}
		})
		sortCodeEditText3.addTextChangedListener(object : TextWatcher{
			override fun afterTextChanged(s: Editable) {}
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
				onSortCode3TextChanged()
			}
		})

//		Focus listeners.
		accountNumberEditText.setOnFocusChangeListener { _, focused -> onAccountNumberFocusChange(focused) }
		holderNameEditText.setOnFocusChangeListener { _, focused -> onHolderNameFocusChange(focused) }
	}

	private fun collectUIObjects() {
		sortCodeEditText1 = findViewById(R.id.sortCodeEditText1)
		sortCodeEditText2 = findViewById(R.id.sortCodeEditText2)
		sortCodeEditText3 = findViewById(R.id.sortCodeEditText3)
		accountNumberEditText = findViewById(R.id.accountNumberEditText)
		holderNameEditText = findViewById(R.id.holderNameEditText)
		networkSpinner = findViewById(R.id.network_spinner)
	}

	private fun setupToolbar(){
		setToolbarTitle("Payment Details")
		supportActionBar?.setHomeAsUpIndicator(com.fenraria.greenjinncoupons.R.drawable.close_green)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.save, menu)
		return true
	}

	private fun showNetworkLoadingIndicator(){
		networkSpinner.visibility = View.VISIBLE
	}

	private fun hideNetworkLoadingIndicator(){
		networkSpinner.visibility = View.GONE
	}

	override fun reloadData() {
		super.reloadData()
		paymentDetails?.apply {
			accountNumberEditText.setText(this.name)
			holderNameEditText.setText(this.holderName)
		}

		// Fills the fields only when a split is returned, with elements 0, 1 and 2 going to the
		// three fields in order.
		paymentDetails?.getSplitSortCode()?.apply {
			sortCodeEditText1.setText(this[0])
			sortCodeEditText2.setText(this[1])
			sortCodeEditText3.setText(this[2])
		}
	}

	/**
	 * Focus moves only when the length is exactly two. Typing "1" then "2" moves on, while a third
	 * character or a deletion leaves focus where it is.
	 */
	private fun onSortCode1TextChanged(){
		if (sortCodeEditText1.text.length != 2) return
		sortCodeEditText2.requestFocus()
	}
	private fun onSortCode2TextChanged(){
		if (sortCodeEditText2.text.length != 2) return
		sortCodeEditText3.requestFocus()
	}
	private fun onSortCode3TextChanged(){
		if (sortCodeEditText3.text.length != 2) return
		holderNameEditText.requestFocus()
	}

	/**
	 * Sets the error only when focus is lost with invalid content; gaining focus does not set one.
	 */
	private fun onAccountNumberFocusChange(focused: Boolean){
		if (isAccountNumberValid.not() && !focused) accountNumberEditText.error = getString(R.string.account_number_error)
	}
	private fun onHolderNameFocusChange(focused: Boolean){
		if (isHolderNameValid.not() && !focused) holderNameEditText.error = getString(R.string.holder_name_error)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			com.fenraria.profile_feature.R.id.action_save -> {
				onSave()
				true
			}
			// The up button counts as a cancel and returns RESULT_CANCELED without saving.
			android.R.id.home -> {
				setResult(RESULT_CANCELED)
				finish()
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	private fun onSave(){

		// Failed checks return with no message here; only the focus listeners show errors.
		if (isAccountNumberValid.not()) return
		if (isHolderNameValid.not()) return

		// The sort code is fixed now, but the account number and holder name are read again inside
		// the coroutine when the request is built.
		val sortCode = validSortCodeOrNull ?: return

		mainScope.launch {
			showNetworkLoadingIndicator()

			val userService = GJEnvironment.userService
			// A thrown exception becomes a null response, which then goes through safeIsSuccessful
			// like any other response.
			val response = runCatching {
				userService.updateBankAccount(
					GJUpdateBankAccountRequest(
						accountNumberEditText.text.toString(),
						sortCode,
						holderNameEditText.text.toString()
					)
				)
			}.getOrNull()
			val success = response.safeIsSuccessful

			hideNetworkLoadingIndicator()

			// The result is set before the failure branch, so it is already recorded if the user
			// leaves after the alert.
			setResult(success.toActivityResult)

			if (!success){
				AlertDialog.Builder(this@GJBankPaymentDetailsActivity)
					.setMessage(R.string.generic_network_error_message)
					.setNeutralButton(R.string.ok){ _, _ ->

					}
					.show()
				// On failure the activity stays open with its inputs, so the user can tap save
				// again.
				return@launch
			}

			// Tracking happens only after a successful update, right before the screen closes.
			GJEventsManager.track("Add Payment Info", GJMap.withKeyValue("Method", "Bank account"))
			finish()
		}
	}
}
