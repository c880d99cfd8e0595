/*
 * Builds an AlertDialog that, when shown on API 26 or later, first dismisses other tracked dialogs
 * of this class shown for the same Activity. The new dialog is recorded in a map shared by all
 * instances.
 */
package com.fenraria.common.useCase

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AlertDialog
import java.util.WeakHashMap

class GJActivateCampaignForUserAlertDialog(context: Context): AlertDialog.Builder(context) {

    private val mContext: Context = context

    private var mAlertDialog: AlertDialog? = null

    companion object {
        /**
         * The weak keys let an entry disappear once its dialog is garbage collected.
         */
        private val sShownDialogs = WeakHashMap<AlertDialog, Activity>()
    }

    override fun show(): AlertDialog {
        // Closing runs before super.show(), so the new dialog is never among those dismissed.
        closeAllOtherInstance()
        return super.show().apply {
            mAlertDialog = this
            // A dialog is recorded only if the builder's context is a ContextThemeWrapper around
            // an Activity. Otherwise later instances never close it.
            val builderContext = this@GJActivateCampaignForUserAlertDialog.context
            ((builderContext as? ContextThemeWrapper)?.baseContext as? Activity)?.let { sShownDialogs[this] = it }
        }
    }

    private fun closeAllOtherInstance() {
        // Other instances are only closed from API 26, so older devices skip this step.
        if(Build.VERSION.SDK_INT < 26) {
            return
        }
        // filterValues copies the matching entries to a new map, so removing them from
        // sShownDialogs during the loop is allowed.
        val activity = (context as? ContextThemeWrapper)?.baseContext as? Activity?
        sShownDialogs.filterValues { it == activity }.keys.forEach { dialog ->
            dialog.dismiss()
            sShownDialogs.remove(dialog)
        }
    }

    private fun dismiss() {
        mAlertDialog?.dismiss()
    }
}
