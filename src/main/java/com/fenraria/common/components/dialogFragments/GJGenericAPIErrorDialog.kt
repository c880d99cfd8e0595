/*
 * Pops a plain alert with a fixed generic error message and a single neutral OK button that only
 * dismisses it.
 */
package com.fenraria.common.components.dialogFragments

import android.app.AlertDialog
import android.content.Context

import com.fenraria.common.R

class GJGenericAPIErrorDialog {

    companion object {
        fun show(context: Context) {
            AlertDialog.Builder(context)
                .setMessage(R.string.S3A_message)
                .setNeutralButton(R.string.ok) { dialogInterface, _ -> dialogInterface.dismiss() }
                .show()
        }
    }

}
