/*
 * Asks the user to confirm a new account deletion request and, once confirmed, sends it to the
 * user service. It only runs from a GJBaseActivity when no deletion request model is present yet,
 * and the result is kept in mIsSuccessful for isSuccessful.
 */
package com.fenraria.common.useCase

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.fenraria.common.GJEnvironment
import com.fenraria.common.R
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.components.suspendableShow
import kotlinx.coroutines.withContext

class GJRequestAccountCancellationUseCase : GJSuspendableUseCase() {
    private var mIsSuccessful = false

    override val isSuccessful: Boolean
        get() = mIsSuccessful

    override suspend fun execute(context: Context?) = withContext(preferredDispatcher) {
        if (context !is GJBaseActivity) {
            return@withContext
        }

        // Ask for confirmation
        GJEnvironment.userInfoDataSource.accountDeletionRequestModel.value?.let {
            // A non-null deletion request model ends the use case here, so a request is only sent
            // when none exists.
            return@withContext
        }
        if (AlertDialog.Builder(context)
                .setTitle(R.string.request_account_deletion_alert_title)
                .setMessage(R.string.request_account_deletion_alert_text)
                .suspendableShow(R.string.request_account_deletion_alert_positive_button,
                        null, R.string.request_account_deletion_alert_negative_button, false) != DialogInterface.BUTTON_POSITIVE) {
            // Any dialog result other than BUTTON_POSITIVE stops the use case without a network
            // call.
            return@withContext
        }

        // Do the call
        GJEnvironment.userService.runCatching { userDeleteRequest() }
                .getOrNull()?.isSuccessful.let { isSuccessful ->
                    mIsSuccessful = isSuccessful == true
                    // Exceptions from runCatching and null or unsuccessful responses all give
                    // false, and only success refreshes the user info.
                    if (mIsSuccessful) {
                        GJEnvironment.userInfoDataSource.refresh()
                    }
                }

    }
}
