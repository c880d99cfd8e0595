/*
 * Holds an in-app message read from a Bundle: colors, image, text, header and a call-to-action
 * block with its own keys. Factory collects that bundle, either passed directly or taken from an
 * Intent's extras. create builds the model only for this class, and only when the bundle's type
 * string matches Type.InApp's raw value.
 */
package com.fenraria.common.viewModels

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenraria.common.models.notifications.Type
import com.fenraria.common.utils.toColorIntFromHexStringOrNull

class GJInAppViewModel private constructor(b: Bundle): ViewModel() {

    /**
     * Each color falls back to white when its key is missing or the string does not convert to a
     * color.
     */
    val backgroundColor = b.getString("bg")?.toColorIntFromHexStringOrNull ?: Color.WHITE
    val textColor = b.getString("color")?.toColorIntFromHexStringOrNull ?: Color.WHITE
    var imageUrl = b.getString("image")
    var mainText = b.getString("text")
    var header = b.getString("header")
    val callToAction: CallToAction = CallToAction(b)

    class CallToAction(b: Bundle) {
        var webview = b.getString("cta_webview")
        var couponId = b.getString("cta_coupon_id")
        val textColor = b.getString("cta_color")?.toColorIntFromHexStringOrNull ?: Color.WHITE
        val text = b.getString("cta_text")
        val url = b.getString("cta_url")
        val urlAndroid = b.getString("cta_url_android")
        val backgroundColor = b.getString("cta_bg")?.toColorIntFromHexStringOrNull ?: Color.WHITE
        val borderColor = b.getString("cta_border")?.toColorIntFromHexStringOrNull ?: Color.WHITE
    }

    class Factory : ViewModelProvider.Factory {

        /**
         * The bundle accumulates across calls to with and from; putAll overwrites any keys that
         * repeat.
         */
        var bundle = Bundle()

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return when(modelClass) {
                GJInAppViewModel::class.java -> {
                    // A bundle without a matching type fails with a RuntimeException instead of
                    // producing an empty model.
                    if (isValid(bundle)) {
                        GJInAppViewModel(bundle) as T
                    } else {
                        throw RuntimeException("The bundle object is not valid")
                    }
                }
                else -> {
                    throw RuntimeException("Cannot create an instance of $modelClass")
                }
            }
        }

        /**
         * A null bundle adds nothing.
         */
        fun with(b: Bundle?) = apply {
            bundle.putAll(b
                ?: Bundle.EMPTY
            )
        }

        fun from(intent: Intent?) = apply {
            // The payload is read from a nested bundle stored under the type's raw value; a
            // missing intent, missing extras or missing nested bundle leaves the collected bundle
            // unchanged.
            with((intent?.extras ?: Bundle.EMPTY).getBundle(type.rawValue))
        }

        companion object {


            fun isValid(b: Bundle?): Boolean {
                b ?: return false
                // A null bundle is invalid; otherwise the bundle's type string must equal the
                // in-app raw value.
                return b.getString("type", "") == type.rawValue
            }
        }
    }

    companion object {
        val type: Type = Type.InApp
    }
}
