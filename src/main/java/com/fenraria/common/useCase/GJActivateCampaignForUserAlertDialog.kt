package com.fenraria.common.useCase

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AlertDialog

class GJActivateCampaignForUserAlertDialog(context: Context): AlertDialog.Builder(context) {

    private val mContext: Context = context

    private var mAlertDialog: AlertDialog? = null

    /**
     * Other instances are closed before showing. The shown dialog is kept so dismiss() can close
     * it.
     */
    override fun show(): AlertDialog {
        closeAllOtherInstance()
        return super.show().apply {
            mAlertDialog = this
        }
    }

    private fun closeAllOtherInstance() {
        // FragmentManager.getFragments() exists only from API 26, so older devices skip this step.
        if(Build.VERSION.SDK_INT < 26) {
            return
        }
        val activity = (context as? ContextThemeWrapper)?.baseContext as? Activity?
        activity?.fragmentManager?.fragments?.forEach {
            val dialog = it as? GJActivateCampaignForUserAlertDialog
            dialog?.dismiss()
        }
    }

    /**
     * Does nothing until show() has stored a dialog.
     */
    private fun dismiss() {
        mAlertDialog?.dismiss()
    }
}
