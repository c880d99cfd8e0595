/*
 * Builds a yes/no alert from fields read only when the dialog is created, so they must be set
 * before showing. It calls onYes or onNo when the matching button is pressed.
 */
package com.fenraria.common.components.dialogFragments

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

import com.fenraria.common.R

@Deprecated(message = "Use AlertDialog")
class GJYesNoDialogFragment : GJBaseDialogFragment() {

    var title: String? = null
    var titleStringRes: Int? = null
    var message: String? = null
    var messageStringRes: Int? = null

    var negativeButtonId: Int = R.string.button_no
    var positiveButtonId: Int = R.string.button_yes

    var customViewId: Int = noResId

    var onNo: (() -> Unit)? = null
    var onYes: (() -> Unit)? = null

    companion object {
        /**
         * Sentinel for customViewId meaning no custom layout is added.
         */
        const val noResId = -1
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment is not attached to an activity; both buttons also dismiss the
        // dialog, as AlertDialog buttons do.
        val builder = AlertDialog.Builder(activity!!)
            .setNegativeButton(negativeButtonId) { _, _ -> onNo?.invoke() }
            .setPositiveButton(positiveButtonId) { _, _ -> onYes?.invoke() }

        // A string resource id wins over the plain text; if both are null the dialog has no title.
        if (titleStringRes != null) {
            builder.setTitle(titleStringRes!!)
        } else {
            builder.setTitle(title)
        }

        if (messageStringRes != null) {
            builder.setMessage(messageStringRes!!)
        } else {
            builder.setMessage(message)
        }

        if (customViewId != noResId) {
            builder.setView(customViewId)
        }

        return builder.create()
    }

}
