/*
 * Resolves the drawable resource id for a currency-specific image by appending the lowercase ISO
 * 4217 code of the current country to a base name. It first searches a receipts-feature package
 * when called from a receipts activity, then the app package.
 */
package com.fenraria.common.utils

import android.app.Activity
import android.content.Context
import com.fenraria.common.models.GJCountryCode

object GJMoneyRelatedImage {

    /// Looks up the currency-specific variant of a drawable, falling back to the app package
    fun resourceId(originalName: String, context: Context): Int {

        var finalFullPackageName = context.packageName
        // Only an Activity whose local class name contains "receipts_feature" switches the search
        // to that sub-package; any other Context keeps the app package name.
        val isInReceipts = context is Activity && context.localClassName?.contains("receipts_feature") == true
        if (isInReceipts) {
            finalFullPackageName += ".receipts_feature"
        }

        // For base name "coin" and a currency of "EUR", the looked-up name is "coin_eur".
        val resource = context.resources.getIdentifier(originalName + "_" +
                GJCountryCode.calculatedCurrentCountryCodeFrom(context).currencyISO4217.lowercase(), "drawable", finalFullPackageName)

        // getIdentifier returns 0 when no matching resource exists, so zero means try the
        // fallback.
        if (resource != 0) return resource


        // The result is still 0 if neither package has the variant, and callers must handle that.
        return context.resources.getIdentifier(originalName + "_" +
                GJCountryCode.calculatedCurrentCountryCodeFrom(context).currencyISO4217.lowercase(), "drawable", context.packageName)

    }
}
