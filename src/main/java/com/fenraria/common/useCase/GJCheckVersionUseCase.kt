/*
 * Checks the installed app version against the required and recommended versions returned by the
 * user service and offers an update dialog. It first warns about an old OS, then fetches the
 * versions, compares them, and picks at most one dialog, with the required check taking priority.
 * Before showing a dialog it stores the version it is about to announce, so a later run skips the
 * prompt while that stored version is not below the target. A positive answer opens the app's
 * store page through showAppOnPlayStore.
 */
package com.fenraria.common.useCase

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AlertDialog
import com.fenraria.common.GJEnvironment
import com.fenraria.common.R
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.activities.startOn
import com.fenraria.common.components.suspendableShow
import com.fenraria.common.models.GJAppVersion
import com.fenraria.common.models.orReallyOldVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GJCheckVersionUseCase :
    GJSuspendableUseCase() {
    override suspend fun execute(context: Context?) = withContext(preferredDispatcher){
        // Only a GJBaseActivity can host the dialogs and start the store intent, so any other
        // context, including null, ends the check silently.
        if (context !is GJBaseActivity) return@withContext

        // The OS warning does not stop the check; once it is dismissed, the version check
        // continues.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            AlertDialog.Builder(context)
                .setTitle(R.string.os_below_than_required_title)
                .setMessage(R.string.os_below_than_required_message)
                .suspendableShow("OK")
        }

        val userService = GJEnvironment.userService
        // Any thrown error or a null body ends the check with no dialog.
        val versionResponse = try{
            userService.version().body()
        }
        catch (tr: Throwable){
            null
        } ?: return@withContext

        val recommendedVersion = versionResponse.recommended.orReallyOldVersion
        val requiredVersion = versionResponse.required.orReallyOldVersion

        // A response where required is newer than recommended is rejected, e.g. required 3.0 with
        // recommended 2.5 shows nothing.
        if (requiredVersion > recommendedVersion) return@withContext

        // Throws if the current version cannot be determined.
        val currentVersion = GJAppVersion.current(context)!!
        if (currentVersion < requiredVersion &&
            GJAppVersion.lastNotifiedOrReallyOldVersion < requiredVersion
        ) {
            // The version is recorded before the dialog appears, so dismissing it still counts as
            // notified.
            GJAppVersion.setLastNotifiedOrReallyOldVersion(requiredVersion)
            when (AlertDialog.Builder(context)
                .setTitle(R.string.version_below_than_required_title)
                .setMessage(R.string.version_below_than_required_message)
                .suspendableShow(
                    R.string.version_below_than_required_positive_button,
                    null,
                    R.string.version_below_than_required_negative_button
                )) {
                DialogInterface.BUTTON_POSITIVE -> {
                    showAppOnPlayStore(context)
                    Unit
                }
                else ->{
                    null
                }
            }
        }
        else if (currentVersion < recommendedVersion &&
            GJAppVersion.lastNotifiedOrReallyOldVersion < recommendedVersion) {
            GJAppVersion.setLastNotifiedOrReallyOldVersion(recommendedVersion)
            when (AlertDialog.Builder(context)
                .setTitle(R.string.version_below_than_recommended_title)
                .setMessage(R.string.version_below_than_recommended_message)
                .suspendableShow(
                    R.string.version_below_than_recommended_positive_button,
                    null,
                    R.string.version_below_than_recommended_negative_button,
                    true
                )) {
                DialogInterface.BUTTON_POSITIVE -> {
                    showAppOnPlayStore(context)
                    Unit
                }
                else ->{
                    null
                }
            }
        }
    }

    /**
     * Switches to Main to start the activity; the store URL is built from a string resource
     * formatted with the package name.
     */
    internal suspend fun showAppOnPlayStore(context: GJBaseActivity) = withContext(Dispatchers.Main) {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(context.getString(
                R.string.generic_store_url,
                context.packageName
            ))
        )
        try {
            intent.startOn(context)
            Unit
        } catch (tr: Throwable) {
            // Fall back to the Play Store app link when nothing handles the store URL
            if (tr is ActivityNotFoundException) {
                try {
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(context.getString(
                            R.string.play_store_app_url,
                            context.packageName
                        ))
                    ).startOn(context)
                } catch (ignored: ActivityNotFoundException) {
                }
            }
            // A failed launch yields null, while a successful first launch yields Unit.
            null
        }
    }

    /**
     * Reports success unconditionally, even when the check stopped early.
     */
    override val isSuccessful: Boolean get() {
        return true
    }


}
