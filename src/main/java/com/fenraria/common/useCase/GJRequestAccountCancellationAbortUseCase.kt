/*
 * Asks the user to confirm withdrawing a pending account deletion request and, once confirmed,
 * sends the abort call. It only runs from a GJBaseActivity whose current deletion request allows
 * aborting, and the result is kept in mIsSuccessful for isSuccessful.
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

class GJRequestAccountCancellationAbortUseCase : GJSuspendableUseCase() {
    private var mIsSuccessful = false

    override val isSuccessful: Boolean
        get() = mIsSuccessful

    override suspend fun execute(context: Context?) = withContext(preferredDispatcher) {
        if (context !is GJBaseActivity) {
            return@withContext
        }

        // Ask for confirmation
        GJEnvironment.userInfoDataSource.accountDeletionRequestModel.value?.let { accountDeletionRequestModel ->
            if (!accountDeletionRequestModel.abortEnabled) {
                // If the deletion request model is null or has abortEnabled false, the use case
                // stops here without showing a dialog.
                return@withContext
            }
            if (AlertDialog.Builder(context)
                    .setTitle(R.string.account_deletion_abort_title)
                    .setMessage(R.string.account_deletion_abort_message)
                    .suspendableShow(R.string.cancel, null, R.string.button_no, false) != DialogInterface.BUTTON_POSITIVE) {
                // Only a BUTTON_POSITIVE result from the suspended dialog goes on to the network
                // call.
                return@withContext
            }
        } ?: return@withContext

        // Do the call
        GJEnvironment.userService.runCatching { userDeleteAbort() }
                .getOrNull()?.isSuccessful.let { isSuccessful ->
                    mIsSuccessful = isSuccessful == true
                    // A thrown call, a null response or an unsuccessful one all leave
                    // mIsSuccessful false, and only success reloads the user info.
                    if (mIsSuccessful) {
                        GJEnvironment.userInfoDataSource.refresh()
                    }
                }

    }
}
