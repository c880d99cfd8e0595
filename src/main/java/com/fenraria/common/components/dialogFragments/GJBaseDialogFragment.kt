/*
 * Shows the dialog by removing any fragment under the same tag and adding this one in one
 * transaction, committed even after state is saved.
 */
package com.fenraria.common.components.dialogFragments

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.fenraria.common.activities.safeRemove

open class GJBaseDialogFragment : DialogFragment() {

    override fun show(fragmentManager: FragmentManager, tag: String?) {
        fragmentManager.beginTransaction()
            .safeRemove(fragmentManager.findFragmentByTag(tag))
            .add(this, tag)
            .commitAllowingStateLoss()
    }

}
