/*
 * Parses a shareable content model from a map and builds the plain-text message that is handed to
 * a share intent; subclasses may override the MIME type.
 */
package com.fenraria.common.models.sharingContent

import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.GJMoneyAmount
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBigDecimal
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.models.common.maps.getURLString

open class GJSharingContent(map : GJMap) : GJModel(map) {

    val title: String = map.getString(kTitle)
    val subtitle : String = map.getString(kSubtitle)

    /**
     * Read from the literal key "reward", not from one of the companion constants.
     */
    val rewardMoneyAmount = GJMoneyAmount(map.getBigDecimal("reward"))
    val termsAndConditions: String = map.getString(kTermsAndConditions)
    val callToActionText: String? = map.getString(kSharingMessage, null)
    val sharingLink: String? = map.getURLString(kLink, null)

    /**
     * Built once, on first access: the call-to-action text, then a blank line, then the link. For
     * example, text T and link L give "T\n\nL". Either part is skipped when it is null or empty,
     * so when both are missing the result is an empty string.
     */
    val stringToShare: String by lazy {
        var res = ""

        if (!callToActionText.isNullOrEmpty()){
            res += "$callToActionText\n\n"
        }

        if (!sharingLink.isNullOrEmpty()){
            res += sharingLink
        }

        res
    }

    override val toMap: GJMap get() {
        return super.toMap
            .add(kTitle, title)
            .add(kSubtitle, subtitle)
    }

    open fun getSharingType() : String{
        return "text/plain"
    }

    companion object{
        const val kTitle : String = "title"
        const val kSubtitle : String = "subtitle"
        const val kTermsAndConditions : String = "policy_text"
        const val kSharingMessage : String = "call_to_action_text"
        const val kLink  : String = "link"
    }
}
