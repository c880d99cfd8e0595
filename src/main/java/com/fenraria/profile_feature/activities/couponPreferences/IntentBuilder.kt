/*
 * Builds the intent that opens GJCouponPreferencesActivity, or returns null when the builder has
 * no context.
 */
package com.fenraria.profile_feature.activities.couponPreferences

import android.content.Intent
import com.fenraria.common.activities.GJBaseIntentBuilder

class IntentBuilder : GJBaseIntentBuilder() {

    override fun build(): Intent? {

        val context = context ?: return null

        return Intent(context, GJCouponPreferencesActivity::class.java)
    }
}
