/*
 * Wraps a click handler so the clicked view is disabled while the handler runs. It is re-enabled
 * 150 ms later on the main thread, which drops rapid repeat taps.
 */
package com.fenraria.common.utils

import android.view.View
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GJPreventingDoubleClickOnClickListener(private val onClick: (v: View?) -> Unit) : View.OnClickListener {

    private companion object {
        @Deprecated("")
        private const val millisecondToPreventDoubleClick = 150L
    }

    override fun onClick(v: View?) {
        // Disabling before the handler runs means a second tap arriving during the handler is
        // ignored.
        v?.isEnabled = false
        onClick.invoke(v)
        // The re-enable is posted as a main-scope coroutine, so the delay does not block the UI
        // thread.
        MainScope().launch {
            delay(millisecondToPreventDoubleClick)
            v?.isEnabled = true
        }
    }
}
