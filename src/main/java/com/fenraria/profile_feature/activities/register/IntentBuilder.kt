/*
 * Builds the intent that opens GJRegisterActivity, carrying the register values as JSON under a
 * fixed extra key. with and skippingNameEmailAndPassword can be chained in either order, and a
 * skip flag that is already set survives a later with call. build returns null when no context is
 * available.
 */
package com.fenraria.profile_feature.activities.register

import android.content.Intent
import com.fenraria.common.activities.GJBaseIntentBuilder
import com.fenraria.common.models.GJMutableRegisterValues

class IntentBuilder: GJBaseIntentBuilder() {

    companion object {
        /**
         * A fixed key, so a screen restored in a new process still finds its extra.
         */
        const val kRegisterValuesMap = "kRegisterValuesMap"
    }

    private var registerValues: GJMutableRegisterValues? = null

    fun with(registerValues: GJMutableRegisterValues?): IntentBuilder {
        val wasAlreadyEnabled: Boolean = this.registerValues?.isEmailAndPasswordSkipEnabled ?: false
        this.registerValues = registerValues
        // The passed object is changed in place. For example, skipping first and then calling with
        // on values whose flag is false leaves the flag true. with(null) drops both the values and
        // the flag.
        this.registerValues?.isEmailAndPasswordSkipEnabled = this.registerValues?.isEmailAndPasswordSkipEnabled ?: false || wasAlreadyEnabled
        return this
    }

    fun skippingNameEmailAndPassword(): IntentBuilder {
        registerValues = registerValues ?: GJMutableRegisterValues()
        registerValues?.isEmailAndPasswordSkipEnabled = true
        return this
    }

    override fun build(): Intent? {

        val context = context ?: return null
        return Intent(
            context,
            GJRegisterActivity::class.java
        ).putExtra(kRegisterValuesMap, registerValues?.toMap?.json)
    }


}
