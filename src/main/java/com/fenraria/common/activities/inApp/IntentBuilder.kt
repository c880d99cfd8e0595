/*
 * Builds the intent that opens GJInAppActivity. with() stores the in-app data bundle. build()
 * returns null unless the factory accepts that bundle and a context is set; otherwise it returns
 * an intent carrying the bundle under the view model's type key.
 */
package com.fenraria.common.activities.inApp

import android.content.Intent
import android.os.Bundle
import com.fenraria.common.activities.GJBaseIntentBuilder
import com.fenraria.common.viewModels.GJInAppViewModel

// not thread safe
class IntentBuilder : GJBaseIntentBuilder() {
    private var inAppDataBundle: Bundle? = null

    fun with(inAppDataBundle: Bundle?): IntentBuilder {
        this.inAppDataBundle = inAppDataBundle
        return this
    }

    override fun build(): Intent? {
        val inAppDataBundle = this.inAppDataBundle
        if(!GJInAppViewModel.Factory.isValid(inAppDataBundle)) {
            return null
        }
        val context = context ?: return null
        return Intent(context, GJInAppActivity::class.java)
            .putExtra(GJInAppViewModel.type.rawValue, inAppDataBundle)
    }
}
