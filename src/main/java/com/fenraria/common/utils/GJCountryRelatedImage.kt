/*
 * Finds the id of a drawable named after a base name plus the lowercased current country code. It
 * looks first in a package chosen from the calling activity, then in the app's own package. The
 * result is 0 if neither lookup finds a match.
 */
package com.fenraria.common.utils

import android.app.Activity
import android.content.Context

import com.fenraria.common.models.GJCountryCode

import java.util.Locale

object GJCountryRelatedImage {
    fun resourceId(originalName: String, context: Context): Int {
        // be aware of multi-module apps.
        // example: currency initialization requires a receipt feature module path
        val packageName = context.packageName.let { packageName ->
            val contextName = (context as? Activity)?.localClassName
            // Only an Activity whose class name contains receipts_feature changes the package; in
            // every other case both lookups search the same package.
            if (contextName?.contains("receipts_feature") == true) {
                "$packageName.receipts_feature"
            } else packageName
        }

        val withSuffix = context.resources.getIdentifier(
            "${originalName}_${
                GJCountryCode.calculatedCurrentCountryCodeFrom(context)
                    .toString().lowercase(Locale.ROOT)
            }",
            "drawable", packageName
        )
        // getIdentifier returns 0 when nothing matches, so a zero result sends the search to the
        // app-package fallback.
        if (withSuffix != 0) {
            return withSuffix
        }
        return context.resources.getIdentifier(
            "${originalName}_${
                GJCountryCode.calculatedCurrentCountryCodeFrom(context)
                    .toString().lowercase(Locale.ROOT)
            }",
            "drawable", context.packageName
        )
    }
}
