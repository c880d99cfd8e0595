/*
 * Base ViewModel with an empty wire hook for subclasses to override.
 */
package com.fenraria.common.viewModels

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel

open class GJBaseViewModel : ViewModel() {

    open fun wire(lifecycleOwner: LifecycleOwner) {

    }
}
