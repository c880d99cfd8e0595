/*
 * Shows a progress indicator as a dialog fragment whose content is the inflated progress layout,
 * with the window background cleared so only that layout appears. Callers build its arguments with
 * the companion function, and cancelability is read from them in onCreate.
 */
package com.fenraria.common.components.dialogFragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.fenraria.common.R
import com.fenraria.common.models.common.maps.GJMap

/**
 * Shows a progress indicator dialog
 */
class ProgressDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays cancelable when no arguments were set or the key is missing.
        isCancelable = arguments?.getBoolean(kCancellable, true) ?: true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_progress_indicator, container, false)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            window?.setBackgroundDrawable(null)
        }
    }

    companion object {
        private const val kCancellable = "extraCancellable"
        /**
         * Produces the Bundle to assign as arguments, using the same key onCreate reads.
         */
        fun arguments(isCancellable: Boolean) = GJMap.withKeyValue(kCancellable, isCancellable).asBundle
    }

}
