/*
 * Logs the user in from a magic-link hash. The hash is taken from the activity's VIEW intent, or
 * else from the string passed to the constructor, and is sent to the session service. A failed
 * call can show a dialog, chosen by HTTP code. A valid response has its session id, refresh token,
 * user info and credentials stored. The user is then either tracked as logged in or sent to
 * registration with their email prefilled. The progress indicator is shown before the network call
 * and hidden on each return path after it. Top-level helpers extract the hash and add a class-name
 * prefix to log messages.
 */
package com.fenraria.profile_feature.useCases.magicLink

import android.content.Context
import android.content.Intent

import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.activities.startWithFinishOnSuccessRequestCode
import com.fenraria.common.components.dialogFragments.GJGenericAPIErrorDialog
import com.fenraria.common.layouts.GJAlertRichView
import com.fenraria.common.models.GJMutableRegisterValues
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.isToComplete
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.couponPreferences.useCases.GJSelectAllCouponPreferencesUseCase
import com.fenraria.common.network.extensions.safeIsSuccessful
import com.fenraria.common.tracking.GJEventsManager
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.combine
import com.fenraria.common.utils.toWithAsSecond
import com.fenraria.greenjinncoupons.network.responses.GJConsumeMagicLinkResponse
import com.fenraria.profile_feature.R
import com.fenraria.profile_feature.activities.email.GJEmailActivity
import com.fenraria.profile_feature.activities.register.IntentBuilder

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.app.Activity
import android.net.UrlQuerySanitizer
import android.util.Log

/**
 * Callers run execute and then read isSuccessful and isFirstLogin; stringToConsume is used only
 * when the intent yields no hash.
 */
class GJConsumeMagicLinkUseCase(
    val stringToConsume: String? = null,
    private val showMessage: ((String) -> Unit)? = null,
) : GJSuspendableUseCase() {

    companion object {
        const val pathKeyword = "magic-link"
    }

    /**
     * Main is used because execute shows dialogs, toggles the progress indicator and starts
     * activities.
     */
    override val preferredDispatcher: CoroutineDispatcher get() {
        return Dispatchers.Main
    }

    /**
     * Set only after the response passes validation, from the session's first-login flag; a
     * missing session gives false.
     */
    var isFirstLogin: Boolean = false
        private set

    /**
     * Becomes true before the local login steps run; every early return leaves it false.
     */
    private var mIsSuccessful: Boolean = false
    override val isSuccessful: Boolean get() = mIsSuccessful

    override suspend fun execute(context: Context?): Unit = withContext(preferredDispatcher) {
        log("START")

        // The progress indicator, intent and dialogs below all need the GJBaseActivity type.
        if (context !is GJBaseActivity) {
            error("A Context object which is an GJBaseActivity is required. END")
            return@withContext
        }

        // The intent's hash wins over the constructor value. For example, a VIEW intent whose data
        // lacks "magic-link" yields null, so the constructor string is tried; null or "" then ends
        // execution.
        val stringToConsume = (context.getStringToConsume() ?: stringToConsume)
            ?.takeIf { it.isAValidStringToConsume() }
            ?: run {
                error("The given String is NOT a valid")
                return@withContext
            }

        // Clear the consumed link from the intent.
        context.intent.data = null

        log("using the given String as stringToConsume")

        context.showProgressIndicator()

        // A thrown error becomes a null response, which leads into the failure branch below
        // without any dialog.
        val response = try {
            GJEnvironment.sessionService.consumeMagicLink(stringToConsume)
        } catch (error: Throwable) {
            null
        }
        if (!response.safeIsSuccessful) {
            context.hideProgressIndicator()
            response?.also {
                // Only 406 and 410 get UI; other codes are only logged.
                when (it.code()) {
                    406 -> GJGenericAPIErrorDialog.show(context)
                    // The left button only dismisses; the right one dismisses and opens
                    // GJEmailActivity with the finish-on-success request code.
                    410 -> {
                       val dialog =  GJAlertRichView(context)
                            .also {
                                it.mainTitle = context.getString(R.string.generic_soft_error)
                                it.descriptionText = context.getString(R.string.error_410_magiclink)
                                it.rightButtonTitle = context.getString(R.string.error_410_magiclink_button_yes)
                                it.leftButtonTitle = context.getString(R.string.error_410_magiclink_button_no)
                                it.imageLogoId = com.fenraria.common.R.drawable.oops_genie_rounded
                                it.onTapOnLeftButton = {
                                    it.dismiss()
                                }
                                it.onTapOnRightButton = {
                                    it.dismiss()
                                    Intent(context, GJEmailActivity::class.java)
                                        .startWithFinishOnSuccessRequestCode(context)
                                }
                            }

                        dialog.showDialog(context)
                    }
                }
            }


            error("Got error from API (${response?.code()})")
            return@withContext
        }

        val consumeMagicLinkResponse = response?.body()
        // A valid message container in the response's meta counts as a rejection, just like a null
        // body or a failed isValid check.
        if (consumeMagicLinkResponse == null
            || consumeMagicLinkResponse.meta?.messageContainer?.isValid == true
            || !consumeMagicLinkResponse.isValid()
        ) {
            context.hideProgressIndicator()
            error("GJConsumeMagicLinkResponse is not valid!")
            return@withContext
        }

        isFirstLogin = consumeMagicLinkResponse.session?.isFirstLogin == true

        mIsSuccessful = true
        log("GJConsumeMagicLinkResponse is valid! Doing login operations locally.")

        // The session tokens are stored before the user info and credentials, which are built from
        // the same response.
        GJEnvironment.sessionProvider.sessionId = consumeMagicLinkResponse.session?.id
        GJEnvironment.sessionProvider.refreshToken = consumeMagicLinkResponse.session?.refreshToken
        GJEnvironment.userInfoDataSource.handle(consumeMagicLinkResponse)

        GJUserCredentials.current = (
            GJUserCredentials(
                map = GJMap.withKeyValue("username", consumeMagicLinkResponse.userInfo?.email)
                    .add("type", GJUserCredentials.Type.Email.name)
            )
        )

        // A complete profile ends here as an email login event; an incomplete one falls through to
        // the registration flow.
        if (!consumeMagicLinkResponse.userInfo.isToComplete()) {
            GJEventsManager.track("Login",
                GJMap.withKeyValue("Method", "Email"))
            context.hideProgressIndicator()
            success("END.")
            return@withContext
        }

        log("This is the first login for ${consumeMagicLinkResponse.userInfo?.email}")
        // Coupon preferences are selected before the registration screen is launched.
        GJSelectAllCouponPreferencesUseCase().execute(context)
        // Pairs register values holding only the email with an IntentBuilder, applies the values,
        // and skips the name, email and password steps; the intent is started only when build
        // returns non-null.
        GJMutableRegisterValues.Builder()
            .withEmail(consumeMagicLinkResponse.userInfo?.email)
            .build()
            .toWithAsSecond {
                IntentBuilder()
            }.combine {
                it.second.with(it.first)

            }.skippingNameEmailAndPassword()
            .with(context)
            .build()
            ?.also {
                context.startActivity(it)
            }
        context.hideProgressIndicator()
        success("END.")
    }

}

/**
 * Returns the "hash" query parameter of the receiver, or null for a null receiver.
 */
fun String?.getStringToMagicLinkHash() = this?.let {
    UrlQuerySanitizer(this).getValue("hash")
}

/**
 * True only when the string contains pathKeyword and its "hash" parameter is non-empty.
 */
fun String?.isValidMagicLink() = this?.let {
    // TODO: Improve implementation
    if (this.contains(GJConsumeMagicLinkUseCase.pathKeyword)) {
        UrlQuerySanitizer(this).getValue("hash")
    } else null
}.isAValidStringToConsume()

/**
 * False for null and for "".
 */
internal fun String?.isAValidStringToConsume() =
    this != null && length > 0

/**
 * Only ACTION_VIEW intents whose data string contains "magic-link" give a value: the "hash" query
 * parameter.
 */
internal fun Activity?.getStringToConsume(): String? {
    return this?.intent?.takeIf {
        it.action == Intent.ACTION_VIEW
    }?.dataString
        // Extract only Magic Link string
        ?.let { if (it.contains(GJConsumeMagicLinkUseCase.pathKeyword)) it else null }
        ?.let {
            UrlQuerySanitizer(it).getValue("hash")
        }
}

/*
    Logging: Helper fun
 */
private fun GJConsumeMagicLinkUseCase.msg(message: String) =
    "${GJConsumeMagicLinkUseCase::class.simpleName}> $message"

/**
 * Each logger tags with the class simple name and prefixes the message the same way; they differ
 * only in level: debug, error and info.
 */
internal fun GJConsumeMagicLinkUseCase.log(message: String) {
    Log.d(GJConsumeMagicLinkUseCase::class.simpleName, msg(message))
}

internal fun GJConsumeMagicLinkUseCase.error(message: String) {
    Log.e(GJConsumeMagicLinkUseCase::class.simpleName, msg(message))
}

internal fun GJConsumeMagicLinkUseCase.success(message: String) {
    Log.i(GJConsumeMagicLinkUseCase::class.simpleName, msg(message))
}
