/*
 * Runs the user profile screen: it shows account details, the payment method, preferences and a
 * set of debug rows, and starts the login, payment, document and camera flows. onCreate binds
 * every view in collectUIObjects, attaches the click handlers, then hands the positional callbacks
 * to the ViewModel's wire, which redraws parts of the screen when data changes. reloadData
 * refreshes the user info data source behind a spinner, and that spinner is shared with the PayPal
 * and reset flows. Results of started screens come back through onActivityResult, which tries the
 * Facebook, PayPal, finish-on-success, bank and photo handlers in that order. imageTempFile,
 * currentPayPalConnectionUseCase and isLoggingOut carry state from the method that starts a flow
 * to the method that finishes it.
 */
package com.fenraria.profile_feature.activities.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.FileProvider
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider

import coil.request.ImageRequest

import com.facebook.AccessToken
import com.fenraria.common.DeepLinks
import com.fenraria.common.DynamicFeatures
import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.activities.putModelInExtra
import com.fenraria.common.activities.startOn
import com.fenraria.common.activities.startWithFinishOnSuccessRequestCode
import com.fenraria.common.adapters.GJSelectableCouponAdapter
import com.fenraria.common.components.setVisibleWhen
import com.fenraria.common.isAppDefaultLinkHandler
import com.fenraria.common.models.GJAppVersion
import com.fenraria.common.models.GJCountryCode
import com.fenraria.common.models.GJNewsletterStatus
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.PaymentDetails
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBool
import com.fenraria.common.network.GJNetwork
import com.fenraria.common.network.extensions.safeIsSuccessful
import com.fenraria.common.network.interceptors.GJTrafficMonitorStats
import com.fenraria.common.network.interceptors.read
import com.fenraria.common.tracking.GJEventsManager
import com.fenraria.common.useCase.GJLogoutUseCase
import com.fenraria.common.useCase.GJRequestAccountCancellationUseCase
import com.fenraria.common.utils.GJSharedSettings
import com.fenraria.common.utils.GJTimeUtils
import com.fenraria.common.utils.uri
import com.fenraria.common.utils.safeFormat
import com.fenraria.common.utils.setItems
import com.fenraria.greenjinncoupons.activities.main.GJMainActivity
import com.fenraria.profile_feature.R
import com.fenraria.profile_feature.activities.GJLoginActivity
import com.fenraria.profile_feature.activities.bankPaymentDetails.GJBankPaymentDetailsActivity
import com.fenraria.profile_feature.activities.contact.GJContactActivity
import com.fenraria.profile_feature.activities.couponPreferences.IntentBuilder
import com.fenraria.profile_feature.activities.documents.GJDocumentsActivity
import com.fenraria.profile_feature.activities.documents.withTypeOfDocument
import com.fenraria.profile_feature.activities.email.GJEmailActivity
import com.fenraria.profile_feature.activities.email.GJEmailActivity.Companion.GJEmailLoginOrigin
import com.fenraria.profile_feature.activities.faq.GJFAQListActivity
import com.fenraria.profile_feature.activities.login.GJFacebookInteractor
import com.fenraria.profile_feature.activities.profile.view.GJBackendRegionChangingLayout
import com.fenraria.profile_feature.activities.profile.view.GJOCRFeaturesEnablerLayout
import com.fenraria.profile_feature.activities.treasureLinkUserInput.GJTreasureLinkUserInputActivity
import com.fenraria.profile_feature.activities.tutorial.GJTutorialActivity
import com.fenraria.profile_feature.useCases.GJLoginWithAppleUseCase
import com.fenraria.profile_feature.useCases.GJPaypalConnectionUseCase
import com.fenraria.profile_feature.useCases.GJSendProfilePictureToServerUseCase

import java.io.File
import java.util.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import permissions.dispatcher.ktx.constructPermissionsRequest

/**
 * Profile screen built on GJBaseActivity, which supplies mainScope, extrasMap, the progress
 * indicator and the layoutId hook that this class uses.
 */
class GJProfileActivity : GJBaseActivity() {

    companion object {
        const val kMessage = "message"
        /**
         * Each request code is drawn once when the class loads, from the range 0 to 9998, and
         * stays fixed for the whole process, so the code sent and the code received always match.
         */
        val bankRequestCode: Int = Random().nextInt(9999)
        val takePhotoRequestCode: Int = Random().nextInt(9999)
    }

    /**
     * The screen-scoped ViewModel holds credentials, user info, payment details and the reset
     * flag, and it triggers the callbacks passed to wire.
     */
    private lateinit var viewModel: ViewModel

    private lateinit var profileImageView: ImageView

    private lateinit var isItemViewsLayoutTypeListOnSwitch: SwitchCompat

    private lateinit var OCRFeaturesEnablerLayout: GJOCRFeaturesEnablerLayout

    private lateinit var backendRegionChangingLayout: GJBackendRegionChangingLayout

    private lateinit var logoutView: TextView
    private lateinit var accountDeletionView: TextView
    private lateinit var rewardCode: View
    private lateinit var termsOfService: View
    private lateinit var privacyPolicy: View
    private lateinit var faq: View
    private lateinit var fullNameTextView: TextView
    private lateinit var infoAndVersionTextView: TextView
    private lateinit var genderIconImageView: ImageView
    private lateinit var genderTextView: TextView
    private lateinit var birthDateTextView: TextView
    private lateinit var emailTextView: TextView
    private lateinit var paymentDetailsTypeTextView: TextView
    private lateinit var paymentAccountLoadingSpinner: ProgressBar
    private lateinit var profileInfoContainerView: View
    private lateinit var profilePaymentContainer: View
    private lateinit var scrollView: ScrollView
    private lateinit var cameraIconImageView: View
    private lateinit var largeCouponsViewView: View
    private lateinit var tutorialTextView: View
    private lateinit var backendRegionView: View
    private lateinit var ocrFeaturesEnablerRegionView: View
    private lateinit var couponPreferencesAccessView: View
    private lateinit var genderContainerView: View
    private lateinit var calculatedCountryRegionView: View
    private lateinit var deeplinkCheckerView: View

    private lateinit var networkStatsView: View
    private lateinit var networkStatsText: TextView

    private lateinit var fingerprintView: View

    private lateinit var calculatedCountryText: TextView

    private lateinit var deeplinkCheckerText: TextView

    private lateinit var restrictedUserMaskOnProfileLayout: GJRestrictedUserMaskOnProfileLayout

    private val facebookInteractor = GJFacebookInteractor()

    /**
     * Set only while a PayPal connection is in progress, so onActivityResult can hand results to
     * it. Its completion callback clears it again.
     */
    private var currentPayPalConnectionUseCase: GJPaypalConnectionUseCase? = null

    /**
     * The file the camera writes into. takePhoto creates it, and onActivityResult either uploads
     * it or deletes it. It is internal, so other code in the module that is given this activity
     * can also reach it.
     */
    internal var imageTempFile: File? = null

    private lateinit var newsletterContainer: View
    private lateinit var newsletterSwitch: SwitchCompat

    /**
     * True from the start of a full-user logout until the logout coroutine finishes. While it is
     * true, onKeyDown swallows the back key.
     */
    private var isLoggingOut: Boolean = false

    /**
     * Supplies the profile layout through the base class's layoutId hook.
     */
    override val layoutId: Int?
        get() = R.layout.activity_profile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before any listener or wire callback touches a view. Every view is a lateinit
        // property, so reading one before it is assigned throws
        // UninitializedPropertyAccessException.
        collectUIObjects()

        // Checked stores List and unchecked stores Grid in the shared coupon layout setting. The
        // setting is written immediately on every change.
        isItemViewsLayoutTypeListOnSwitch.setOnCheckedChangeListener { _, isChecked ->
            val type = if (isChecked) {
                GJSelectableCouponAdapter.Companion.Type.List
            } else {
                GJSelectableCouponAdapter.Companion.Type.Grid
            }
            GJSharedSettings.couponItemViewsLayout = type
        }

        genderContainerView.setOnClickListener {
            // Each tap on the gender row feeds a counter kept in the ViewModel, and the ViewModel
            // decides what the count unlocks.
            viewModel.increaseBackendRegionViewActivationCount()
        }

        setupToolbar()
        setupOnClickListeners()

        // Registered before any login button can be tapped, so a Facebook token or error always
        // reaches onAccessToken.
        facebookInteractor.onLoggedInWithFacebook = { token, e ->
            onAccessToken(token, e)
        }

        // ViewModelProvider scoped to this activity returns the same instance after a
        // configuration change, so loaded data survives a rotation.
        viewModel = ViewModelProvider(this)[ViewModel::class.java]
        // The nine callbacks are matched by position, and wire decides when each one runs, so
        // reordering them changes which view reacts to which event. The fourth and eighth
        // positions are deliberately empty.
        viewModel.wire(
            this,
            { reloadDataOnPaymentDetailsUI() },
            { reloadDataForUserInfoObject() },
            { credentials ->
                val isFullUser = credentials?.type?.isFullUser ?: false
                // Null credentials count as not full, so logout and account deletion stay hidden
                // until full-user credentials arrive.
                logoutView.setVisibleWhen { isFullUser }
                accountDeletionView.setVisibleWhen { isFullUser }
                // The divider lines are looked up by id here instead of being kept as fields, and
                // they follow the same full-user rule as the rows above them.
                findViewById<View>(R.id.view_account_deletion_line).setVisibleWhen { isFullUser }
                findViewById<View>(R.id.view_log_out_deletion_line).setVisibleWhen { isFullUser }
                // The mask gets the new credentials first, and reloadData then redraws it from
                // them.
                restrictedUserMaskOnProfileLayout.userCredentials = credentials
                restrictedUserMaskOnProfileLayout.reloadData()
            },
            { },
            { backendRegionChangingLayout.reloadData() },
            { isVisible ->
                ocrFeaturesEnablerRegionView.setVisibleWhen { isVisible }
                // One flag shows or hides all six debug rows together.
                backendRegionView.setVisibleWhen { isVisible }
                calculatedCountryRegionView.setVisibleWhen { isVisible }
                deeplinkCheckerView.setVisibleWhen { isVisible }
                fingerprintView.setVisibleWhen { isVisible }
                networkStatsView.setVisibleWhen { isVisible }
            },
            { OCRFeaturesEnablerLayout.reloadData() },
            { },
            { newsletterStatus ->
                newsletterSwitch.isChecked = newsletterStatus.isToggleEnabled == true
                newsletterContainer.visibility = if (newsletterStatus.showToggle) View.VISIBLE else View.GONE
            }
        )
        // Runs after wire, so the ViewModel and its callbacks are in place before the refresh
        // starts.
        reloadData()

        val openAddPayment =
            extrasMap.getBool(
                DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.Profile.kOpenAddPayment
            )
        // The savedInstanceState check keeps a recreated activity, for example after rotation,
        // from opening the payment chooser a second time.
        if (openAddPayment && savedInstanceState == null) {
            onPaymentDetailsRequested()
        }

    }

    private fun setupToolbar() {
        // The title is blanked, and the close button in the layout takes over from the toolbar.
        supportActionBar?.title = ""
        val customToolbar = findViewById<ImageView>(R.id.close_button)
        customToolbar.setOnClickListener {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // An intent that reaches an existing instance opens the chooser only when the add-payment
        // flag is set. No saved-state check is needed because no recreation happens on this path.
        val openAddPayment =
            extrasMap.getBool(
                DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.Profile.kOpenAddPayment
            )
        if (!openAddPayment) {
            return
        }
        onPaymentDetailsRequested()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A coupon result is passed up to the caller and closes this screen. There is no return
        // here, so the handlers below still see the same result.
        if (resultCode == GJMainActivity.kShowCouponResultCode) {
            setResult(GJMainActivity.kShowCouponResultCode, data)
            finish()
        }

        // The interactor returns true when the result belonged to the Facebook login. In that case
        // it has already been handled.
        if (this.facebookInteractor.onActivityResult(requestCode, resultCode, data)) {
            return
        }

        val payPalConnectionUseCase = this.currentPayPalConnectionUseCase
        // The use case is null when no PayPal connection is running. It returns true when it
        // consumed the result.
        if (payPalConnectionUseCase?.onActivityResult(this, requestCode, resultCode, data) == true) {
            return
        }

        // The promo code and email login screens are started with
        // startWithFinishOnSuccessRequestCode. An OK result under finishOnSuccessRequestCode also
        // closes the profile.
        if (requestCode == GJBaseActivity.finishOnSuccessRequestCode && resultCode == Activity.RESULT_OK) {
            finish()
            return
        }

        // The bank screen's result always triggers a refresh, whether it returns OK or cancelled.
        if (requestCode == bankRequestCode) {
            reloadData()
            return
        }
        // Any result that is not a successful photo lands here, for example takePhotoRequestCode
        // with RESULT_CANCELED or an unrelated code. The leftover temp file is deleted and the
        // field is cleared.
        if (!(requestCode == takePhotoRequestCode && resultCode == Activity.RESULT_OK)) {
            imageTempFile?.delete()
            imageTempFile = null
            return
        }
        // On success the temp file is kept and only the displayed data is reloaded; on failure the
        // upload's message shows and the file is deleted and cleared.
        mainScope.launch {
            GJSendProfilePictureToServerUseCase(imageTempFile)
                .chainableExecute(this@GJProfileActivity)
                .onFailureWithUseCaseInstance(UseCaseResultHandler(this@GJProfileActivity))
                .onFailure(ImageTempFileCleaner(this@GJProfileActivity))
                .onSuccess {
                    reloadData()
                }
        }
    }

    /**
     * Binds every lateinit view from activity_profile. Each id must exist in that layout, because
     * a null from findViewById assigned to these non-null properties fails at runtime.
     */
    private fun collectUIObjects() {
        profileImageView = findViewById(R.id.profile_image)

        isItemViewsLayoutTypeListOnSwitch = findViewById(R.id.toggle_button)

        OCRFeaturesEnablerLayout = findViewById(R.id.gj_OCR_features_enabler_layout)

        backendRegionChangingLayout = findViewById(R.id.gj_backend_region_changing_layout)

        calculatedCountryText = findViewById(R.id.calculated_country_text)

        deeplinkCheckerText = findViewById(R.id.deeplink_checker_text)

        networkStatsText = findViewById(R.id.network_stats_text)

        backendRegionView = findViewById(R.id.view_backend_region)

        ocrFeaturesEnablerRegionView = findViewById(R.id.view_ocr_features_enabler_region)

        calculatedCountryRegionView = findViewById(R.id.calculated_country_region_view)

        deeplinkCheckerView = findViewById(R.id.deeplink_checker_view)

        networkStatsView = findViewById(R.id.network_stats_view)

        fingerprintView = findViewById(R.id.printprint_view)

        largeCouponsViewView = findViewById(R.id.view_large_coupon_view)

        cameraIconImageView = findViewById(R.id.image_view_camera_icon)

        tutorialTextView = findViewById(R.id.view_tutorial)

        fullNameTextView = findViewById(R.id.text_view_full_name)

        infoAndVersionTextView = findViewById(R.id.text_view_info_and_version)

        genderIconImageView = findViewById(R.id.profile_gender_icon)

        genderTextView = findViewById(R.id.profile_gender)

        genderContainerView = findViewById(R.id.profile_gender_container_view)

        birthDateTextView = findViewById(R.id.profile_birth_date)
        emailTextView = findViewById(R.id.profile_email)

        paymentDetailsTypeTextView = findViewById(R.id.profile_payment)

        paymentAccountLoadingSpinner = findViewById(R.id.network_spinner)

        profileInfoContainerView = findViewById(R.id.view_top_background)

        logoutView = findViewById(R.id.view_log_out)

        accountDeletionView = findViewById(R.id.view_account_deletion)

        rewardCode = findViewById(R.id.reward_code)

        termsOfService = findViewById(R.id.terms_of_service)

        privacyPolicy = findViewById(R.id.privacy_policy)

        faq = findViewById(R.id.faq)

        profilePaymentContainer = findViewById(R.id.profile_payment_container)

        scrollView = findViewById(R.id.scroll_view)

        couponPreferencesAccessView = findViewById(R.id.view_coupon_preferences)

        restrictedUserMaskOnProfileLayout = findViewById(R.id.gj_layout_restricted_user_mask_on_profile)

        newsletterSwitch = findViewById(R.id.newsletter_switch)

        newsletterContainer = findViewById(R.id.newsletter_container)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the back key, so the activity cannot close while the logout
        // coroutine is still running.
        if (isLoggingOut && keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Attaches every tap handler. It runs before wire, so the handlers read ViewModel state only
     * when they are tapped, never while they are being attached.
     */
    private fun setupOnClickListeners() {
        cameraIconImageView.setOnClickListener { takePhoto() }
        logoutView.setOnClickListener { onLogoutClick() }
        accountDeletionView.setOnClickListener { onAccountDeletionClick() }
        rewardCode.setOnClickListener { onPromoCodeClick() }
        termsOfService.setOnClickListener { onTermsServiceClick() }
        privacyPolicy.setOnClickListener { onPrivacyPolicyClick() }
        faq.setOnClickListener { onFAQClick() }

        profilePaymentContainer.setOnClickListener {
            // Goes through onDialogOpen, which ignores taps while the payment spinner is visible.
            onDialogOpen()
        }

        couponPreferencesAccessView.setOnClickListener {
            showCouponPreferencesActivity()
        }

        tutorialTextView.setOnClickListener {
            showTutorialActivity()
        }

        restrictedUserMaskOnProfileLayout.onLoginRequested = {
            showLoginWithEmailActivity(GJEmailLoginOrigin.Email)
        }

        calculatedCountryRegionView.setOnClickListener {
            // Shares the debug text for the calculated country code through the system chooser.
            // The chooser has no title.
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, GJCountryCode.debugCalculatedCurrentCountryCodeFrom(this@GJProfileActivity))
                type = "text/plain"
            }
            val shareIntent = Intent.createChooser(sendIntent, null)
            startActivity(shareIntent)
        }

        deeplinkCheckerView.setOnClickListener {
            // Opens the system app details screen for this package.
            val intent = Intent().apply {
                action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", packageName, null)
                data = uri
            }
            startActivity(intent)
        }

        restrictedUserMaskOnProfileLayout.onLoginWithFacebookRequested = {
            val userConfig = GJEnvironment.userInfoDataSource.userConfigLiveData.value
            if (userConfig?.loginWithFacebook == true) {
                this.facebookInteractor.doLogin(this)
            } else {
                showLoginWithEmailActivity(GJEmailLoginOrigin.Facebook)
            }
        }
        restrictedUserMaskOnProfileLayout.onLoginWithAppleRequested = {
            GJLoginWithAppleUseCase().executeAsync(this, FinishOnTrueHandler(this))
        }

        newsletterSwitch.setOnCheckedChangeListener { _, isChecked ->
            val newsletterStatus = if (isChecked) GJNewsletterStatus.subscribed else GJNewsletterStatus.unsubscribed
            GJEnvironment.configDataSource.newsletterStatus = newsletterStatus
        }

        networkStatsView.setOnClickListener {
            // Builds one line per host in the form "host --- size". A value that is not a Number
            // is shown as the representation of 1 byte. The list's toString wraps the lines in
            // brackets and separates them with commas, for example "[a.com --- 2 KB\n, b.com --- 1
            // B\n]".
            val array = GJTrafficMonitorStats.read().trafficBytesForUrlHost.map {
                "${it.key} --- ${GJTrafficMonitorStats.bytesToStringRepresentation((it.value as? Number)?.toLong() ?: 1L)}\n"
            }
            val message = array.toString()
            Toast.makeText(
                this,
                message,
                Toast.LENGTH_LONG
            ).show()
        }

        fingerprintView.setOnClickListener {
            // The fingerprint is read on the Default dispatcher, and the dialog is shown back on
            // Main, because views may only be touched on the main thread.
            CoroutineScope(Dispatchers.Default).launch {
                val fingerprint = Build.FINGERPRINT
                withContext(Dispatchers.Main) {
                    showMessage(fingerprint)
                }
            }
        }
    }

    /**
     * Handles three cases: restricted users are sent to the login screen and this screen closes,
     * other non-full users get no response, and full users are logged out.
     */
    private fun onLogoutClick() {
        val userCredentials = viewModel.credentialsLiveData.value
        // A null credentials value is not Restricted, so it falls through to the full-user check,
        // which also fails, and the tap does nothing.
        val isRestrictedUser = userCredentials?.type == GJUserCredentials.Type.Restricted
        if (isRestrictedUser) {
            Intent(this, GJLoginActivity::class.java).startOn(this)

            finish()
            return
        }
        val isFullUser = viewModel.credentialsLiveData.value?.type?.isFullUser == true
        if (!isFullUser) {
            return
        }

        // Set before the coroutine launches, so the back key is blocked for the whole logout,
        // including the time the progress indicator is visible.
        isLoggingOut = true

        showProgressIndicator()
        GJEventsManager.track("Logout", GJMap())
        mainScope.launch {
            GJLogoutUseCase().execute(this@GJProfileActivity)

            hideProgressIndicator()
            // The screen closes after the logout use case returns. The flag is reset afterwards,
            // in the same coroutine.
            finish()

            isLoggingOut = false
        }
    }

    private fun onAccountDeletionClick() {
        mainScope.launch {
            // The screen closes once the cancellation use case returns, whatever that use case
            // did.
            GJRequestAccountCancellationUseCase().execute(this@GJProfileActivity)

            finish()
        }
    }

    private fun onPromoCodeClick() {
        val intent = Intent(this, GJTreasureLinkUserInputActivity::class.java)
        // Started for a result, so a successful promo entry also finishes this screen through
        // onActivityResult.
        intent.startWithFinishOnSuccessRequestCode(this)
    }

    private fun onTermsServiceClick() {
        val intent = Intent(this, GJDocumentsActivity::class.java).withTypeOfDocument(GJDocumentsActivity.Model.TermsOfService)
        intent.startOn(this)
    }

    private fun onPrivacyPolicyClick() {
        val intent = Intent(this, GJDocumentsActivity::class.java).withTypeOfDocument(GJDocumentsActivity.Model.PrivacyPolicy)
        intent.startOn(this)
    }

    private fun onFAQClick() {
        val intent = Intent(this, GJFAQListActivity::class.java)
        intent.startOn(this)
        // The FAQ event is tracked after the screen is started.
        GJEventsManager.track("FAQs")
    }

    private fun onDialogOpen() {
        // A visible spinner means a refresh, a PayPal connection or a reset is still running, so a
        // second chooser is not opened.
        if (paymentAccountLoadingSpinner.isVisible) {
            return
        }
        onPaymentDetailsRequested()
    }

    /**
     * Lists the payment types available for the user's country code and appends a reset entry when
     * resetEnabled is true. For example, with PayPal and BankAccount available, indexes 0 and 1
     * map to them, and the reset entry sits at index 2. getOrNull(2) is null, so that tap falls
     * into the else branch.
     */
    private fun onPaymentDetailsRequested() {
        val paymentDetailsWhichAreAvailableForTheCurrentUser =
            PaymentDetails.Type.filterOutWhatIsNotAvailableFor(viewModel.userInfo?.countryCode).toList()
        val listOfPaymentDetailTypeNames = paymentDetailsWhichAreAvailableForTheCurrentUser
            .map {
                getString(it.stringRes)
            }.toMutableList()
        if (viewModel.resetEnabled) {
            listOfPaymentDetailTypeNames.add(getString(R.string.reset_settings))
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.select_payment_method)
            .setItems(listOfPaymentDetailTypeNames) { _, whichIndex ->
                when (paymentDetailsWhichAreAvailableForTheCurrentUser.getOrNull(whichIndex)) {
                    PaymentDetails.Type.PayPal -> connectPayPal()
                    PaymentDetails.Type.BankAccount -> showBankActivity()
                    else -> {
                        // Reached for the appended reset entry and for any listed type other than
                        // PayPal or BankAccount.
                        askForResetPaymentDetails()
                    }
                }
            }
            .show()
    }

    fun takePhoto() {
        // The block runs only after the camera permission has been granted.
        constructPermissionsRequest(Manifest.permission.CAMERA) {
            // Any file left from an earlier attempt is removed before a new one is created in the
            // app's private files directory.
            imageTempFile?.delete()
            imageTempFile =
                runCatching { File.createTempFile("green_jinn_user_image", ".jpg", getFilesDir()) }
                    .getOrNull()
            // When the temp file cannot be created, the camera is not opened and nothing is shown.
            imageTempFile ?: return@constructPermissionsRequest
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val resolvedIntentActivities: List<ResolveInfo> =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            // Every activity that can handle image capture gets read and write access to the
            // file's URI, so the camera app picked by the system can write the photo.
            for (resolvedIntentInfo in resolvedIntentActivities) {
                applicationContext.grantUriPermission(
                    resolvedIntentInfo.activityInfo.packageName,
                    imageTempFile?.uri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }

            //Get package info
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val packageName = packageInfo.packageName
            // The authority is the package name plus ".provider", and it must match a FileProvider
            // declared for the app. If it does not, getUriForFile throws IllegalArgumentException.
            val authority = "$packageName.provider"

            val photoURI = FileProvider.getUriForFile(
                this,
                authority,
                imageTempFile!!
            )

            // With EXTRA_OUTPUT set, the camera writes the full image into the temp file. This is
            // why onActivityResult uploads the file instead of reading the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

            // The result arrives in onActivityResult under takePhotoRequestCode.
            startActivityForResult(intent, takePhotoRequestCode)
        }.launch()
    }

    /**
     * Shows the payment spinner while the user info data source refreshes on mainScope, and hides
     * it once refresh returns. Updated data reaches the screen through the wire callbacks.
     */
    override fun reloadData() {
        super.reloadData()

        mainScope.launch {
            paymentAccountLoadingSpinner.isVisible = true
            GJEnvironment.userInfoDataSource.refresh()
            paymentAccountLoadingSpinner.isGone = true

        }

    }

    /**
     * Fills the profile header from the ViewModel's user info. A null userInfo leaves the texts
     * empty and the image on the profile icon.
     */
    private fun reloadDataForUserInfoObject() {
        val userInfo = viewModel.userInfo

        fullNameTextView.text = userInfo?.fullName

        run {
            val imageUrl = userInfo?.imageUrl
            // The image is loaded with Coil into profileImageView. The profile icon is shown as
            // the placeholder while loading and as the error image.
            GJNetwork.defaultImageLoader.enqueue(
                ImageRequest.Builder(profileImageView.context)
                    .data(imageUrl)
                    .target(profileImageView)
                    .placeholder(R.drawable.profile_icon)
                    .error(R.drawable.profile_icon)
                    .build()
            )
        }

        // A missing user or gender falls back to the no_gender_text string.
        val genderStringRes = userInfo?.gender?.stringResource ?: R.string.no_gender_text
        genderTextView.setText(genderStringRes)

        val formattedBirthDate =
            GJTimeUtils.displayableDateOnlyDateFormat.safeFormat(userInfo?.birthDate)
        birthDateTextView.text = formattedBirthDate

        emailTextView.text = userInfo?.email

        val formattedCreatedDate =
            GJTimeUtils.displayableDateOnlyDateFormat.safeFormat(viewModel.userInfo?.createdDate)
        // A null formatted creation date shows the not_assigned string.
        val currentMemberText = formattedCreatedDate ?: getString(R.string.not_assigned)

        // The current version's text followed by the version code in parentheses.
        val appVersionText = GJAppVersion.current(this).toString() + " (" + GJAppVersion.currentVersionCode(this) + ")"

        val credentials = viewModel.credentialsLiveData.value
        // Restricted users see only the version. Everyone else also sees the member-since date.
        if (credentials?.type == GJUserCredentials.Type.Restricted) {
            infoAndVersionTextView.text =
                getString(R.string.version_restricted, appVersionText)
        } else {
            infoAndVersionTextView.text =
                getString(R.string.version, currentMemberText, appVersionText)
        }
        // Debug text showing the name of the country code calculated on this device.
        calculatedCountryText.text = "Calculated Country: " + GJCountryCode.calculatedCurrentCountryCodeFrom(this).name

        // Debug text showing whether the app is the default handler for its links.
        deeplinkCheckerText.text = "DeepLink Default: " + DeepLinks.isAppDefaultLinkHandler(application)
    }

    private fun reloadDataOnPaymentDetailsUI() {
        val paymentDetails = viewModel.paymentDetails
        // No payment details or a null type shows the no-details text.
        when (val type = paymentDetails?.type) {
            null -> {
                paymentDetailsTypeTextView.setText(R.string.no_payment_details_text)
            }
            else -> {
                val paymentDetailsTypeName = getString(R.string.payment_details_text)
                    .replace("payment_details_type_name", getString(type.stringRes))
                val formattedText = paymentDetailsTypeName
                    .replace("payment_details_name", paymentDetails.name ?: "")
                paymentDetailsTypeTextView.text = formattedText
            }
        }
    }

    /**
     * Confirmation dialog that cannot be cancelled by tapping outside. Yes runs
     * ResetPaymentDetailsAction on the Default dispatcher, and Cancel just closes the dialog.
     */
    private fun askForResetPaymentDetails(): AlertDialog {
        return AlertDialog.Builder(this)
            .setMessage(R.string.reset_payment_method)
            .setPositiveButton(R.string.button_yes) { _, _ ->
                CoroutineScope(Dispatchers.Default).launch { ResetPaymentDetailsAction(this@GJProfileActivity)() }
            }
            .setNegativeButton(R.string.cancel, null)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(false)
            .show()
    }

    /**
     * A dialog with the text and an OK button that only closes it. The fingerprint row and other
     * code in the module use it.
     */
    internal fun showMessage(message: String) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(com.fenraria.greenjinncoupons.R.string.button_ok) { _, _ ->
            }
            .setCancelable(true)
            .show()
    }

    /**
     * Switches to Main because its callers can run on another dispatcher, such as the reset action
     * launched on Default, and the spinner must be changed on the main thread.
     */
    internal suspend fun resetPaymentAccountType() {
        withContext(Dispatchers.Main) {
            paymentAccountLoadingSpinner.isVisible = true
            val userService = GJEnvironment.userService
            // runCatching turns an exception from the service call into a null result.
            val result = kotlin.runCatching {
                userService.resetPaymentAccountType()
            }.getOrNull()
            val wasSuccessful = result.safeIsSuccessful
            paymentAccountLoadingSpinner.isGone = true
            // When the call was not successful, the data is not refreshed, so the screen keeps its
            // current payment details.
            if (!wasSuccessful) {
                return@withContext
            }
            GJEnvironment.userInfoDataSource.refresh()
        }
    }

    /**
     * Shows the spinner and stores the use case for onActivityResult. The completion callback
     * hides the spinner, tracks the event only on success and clears the stored use case.
     */
    private fun connectPayPal() {
        paymentAccountLoadingSpinner.isVisible = true
        val useCase = GJPaypalConnectionUseCase()
        this.currentPayPalConnectionUseCase = useCase
        useCase.executeAsync(this) { wasSuccessful ->
            paymentAccountLoadingSpinner.isGone = true
            if (wasSuccessful) {
                GJEventsManager.track(
                    "Add Payment Info",
                    GJMap.withKeyValue("Method", "Paypal")
                )
            }
            this.currentPayPalConnectionUseCase = null
        }
    }

    private fun showCouponPreferencesActivity() {
        GJEventsManager.track("Coupon Preferences")
        // When IntentBuilder returns null, nothing is opened. The event has already been tracked
        // by then.
        val intent = IntentBuilder().with(this).build() ?: return
        intent.startOn(this)
    }

    /**
     * Only credentials that are present and not full send the user to login first, and only if the
     * login feature offers an intent. Null credentials make the comparison false, so the contact
     * screen opens.
     */
    private fun showContactActivity() {
        val credentials = viewModel.credentialsLiveData.value
        val shouldPresentLoginFirst = (credentials?.type?.isFullUser == false)
        if (shouldPresentLoginFirst) {
            val intent = DynamicFeatures.InstalledOnlyApp.Activities.Login.newIntentIfAvailable(this) ?: return
            intent.startOn(this)
            return
        }

        val intent = Intent(this, GJContactActivity::class.java)
        intent.startOn(this)
    }

    private fun showLoginWithEmailActivity(origin: GJEmailLoginOrigin) {
        val intent = Intent(this, GJEmailActivity::class.java)
            .putExtra("kGJEmailActivityKey", origin.rawValue)
        intent.startWithFinishOnSuccessRequestCode(this)
    }

    private fun showBankActivity() {
        val paymentDetails = viewModel.paymentDetails

        val intent = Intent(this, GJBankPaymentDetailsActivity::class.java)
        // Existing details are passed to the bank screen only when present. The bank request code
        // makes onActivityResult refresh when the screen returns.
        if (paymentDetails != null) {
            intent.putModelInExtra("payment_details", paymentDetails)
        }
        intent.startOn(this, bankRequestCode)

    }

    private fun showTutorialActivity() {
        GJEventsManager.track("Tutorial")
        Intent(this, GJTutorialActivity::class.java).startOn(this)
    }


    /**
     * Runs on mainScope and returns the launched Job.
     */
    private fun onAccessToken(accessToken: AccessToken?, exception: Exception?) = mainScope.launch {
        // A null token means the Facebook login failed or was cancelled, so an error is shown and
        // no login happens.
        if (accessToken == null) {
            showLoginError(exception)
            return@launch
        }
        // A non-null token is handed to AccessTokenLoginCoroutine together with this activity and
        // any exception that came with it.
        AccessTokenLoginCoroutine(accessToken, this@GJProfileActivity, exception)()
    }

    /**
     * Appends the exception's message to the generic login error text. When there is no exception,
     * the appended text reads "(error: null)".
     */
    internal fun showLoginError(exception: Exception? = null): AlertDialog {
        return AlertDialog.Builder(this)
            .setMessage(getString(R.string.S3A_message) + "(error: ${exception?.message})")
            .setNeutralButton(getText(R.string.ok)) { dialog, _ ->
                dialog.dismiss()
            }.show()
    }
}
