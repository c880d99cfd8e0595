/*
 * Lets the cart screen's bottom button offer a full-app install: the current cart goes as JSON
 * into a browsable view intent, which the Instant Apps prompt passes on after installation.
 */
package com.fenraria.common.activities.instantAppsCart

import android.content.Intent
import android.net.Uri
import com.google.android.gms.instantapps.InstantApps
import com.fenraria.common.DynamicFeatures
import com.fenraria.common.R
import com.fenraria.common.activities.cart.GJBaseCartActivity
import com.fenraria.common.models.dataSources.cart.GJCart

class GJInstantAppsCart : GJBaseCartActivity() {

    override val navigationViewIdRes: Int get() {
        return R.id.bottom_navigation_view
    }

    override fun onBottomButtonPressed() {
        var intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/")).addCategory(Intent.CATEGORY_BROWSABLE)
        // A cart with no live value puts a null extra.
        intent.putExtra(DynamicFeatures.kJSONCartFromInstantApp, (GJCart.liveData.value)?.toMap?.json)
        // The request code identifies this prompt's activity result.
        InstantApps.showInstallPrompt(this, intent,
            DynamicFeatures.appInstallationRequestCode,
            "SHOPAPP"
        )
    }
}
