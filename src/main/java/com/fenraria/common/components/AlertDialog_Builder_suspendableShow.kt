/*
 * Shows the built dialog on the main thread and suspends until a button is pressed or the dialog
 * is cancelled, then returns the Int that the listener reports. Each button argument may be a
 * String or an Int resource id. Any other type, or null, leaves that button unset. A cancel
 * resumes with -3.
 */
package com.fenraria.common.components

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun AlertDialog.Builder.suspendableShow(
    positiveButtonTextOrTextId : Any? = null, neutralButtonTextOrTextId : Any? = null, negativeButtonTextOrTextId : Any? = null, isCancellable: Boolean = false
) = withContext(Dispatchers.Main) {
    // The coroutine resumes from whichever listener fires; the button's which value becomes the
    // result.
    suspendCoroutine<Int> { continuation ->
        this@suspendableShow.apply {
            ((positiveButtonTextOrTextId as? String)?.let {
                // A String is tried first. If the argument is not a String, the elvis falls
                // through to treat it as an Int resource id.
                this.setPositiveButton(it) { _, which -> continuation.resume(which) }
            }) ?: (positiveButtonTextOrTextId as? Int)?.let {
                this.setPositiveButton(it) { _, which -> continuation.resume(which) }
            }

            ((positiveButtonTextOrTextId as? String)?.let {
                this.setPositiveButton(it) { _, which -> continuation.resume(which) }
            }) ?: (positiveButtonTextOrTextId as? Int)?.let {
                this.setPositiveButton(it) { _, which -> continuation.resume(which) }
            }

            ((neutralButtonTextOrTextId as? String)?.let {
                this.setNeutralButton(it) { _, which -> continuation.resume(which) }
            }) ?: (neutralButtonTextOrTextId as? Int)?.let {
                this.setNeutralButton(it) { _, which -> continuation.resume(which) }
            }

            ((negativeButtonTextOrTextId as? String)?.let {
                this.setNegativeButton(it) { _, which -> continuation.resume(which) }
            }) ?: (negativeButtonTextOrTextId as? Int)?.let {
                this.setNegativeButton(it) { _, which -> continuation.resume(which) }
            }

            if (isCancellable) {
                // a cancelled dialog resumes with -3
                this.setOnCancelListener { continuation.resume(-3) }
            }
            // With false, back press and outside touches do not dismiss the dialog, so only a
            // button can end it.
            this.setCancelable(isCancellable)

            this.show()
        }
    }
}
