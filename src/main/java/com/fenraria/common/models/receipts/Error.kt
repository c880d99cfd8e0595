/*
 * Wraps a receipt error parsed from a GJMap. The constructor reads a local receipt id, a numeric
 * code and a message. The code then drives the boolean flags, the string resource and the
 * call-to-action text. Instances come only from from(), which returns null for incomplete maps, or
 * from the prebuilt emailNotVerifiedError.
 */
package com.fenraria.common.models.receipts

import android.content.Context
import androidx.annotation.StringRes
import com.fenraria.common.R
import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.models.common.maps.getUUID
import java.util.UUID

class Error private constructor(map: GJMap) : GJModel(map) {


    val receiptLocalId : UUID? = map.getUUID(kReceiptLocalId)
    val code = map.getInt(
        kCode
    )
    val message: String = map.getString(
        kMessage
    )

    /**
     * Code 526 sets isEmailVerify and 666 sets isEmailEmpty; every other code leaves both false.
     */
    val isEmailVerify : Boolean = code == EMAIL_NOT_VERIFIED_ERROR_CODE
    val isEmailEmpty : Boolean = code == EMPTY_EMAIL_ERROR_CODE


    val displayableMessage : Int
        @StringRes
        get() = when (code) {
            EMAIL_NOT_VERIFIED_ERROR_CODE -> R.string.resend_verification_email
            EMPTY_EMAIL_ERROR_CODE -> R.string.enter_email
            else -> R.string.contact_us
        }


    /**
     * All three checks must pass: code 0, an empty message or a missing local id each make the
     * error invalid.
     */
    fun isValid() : Boolean = code != 0 && message.isNotEmpty() && receiptLocalId != null



    /**
     * Returns resolved text, not a resource id. The two email codes get a space and a fixed suffix
     * appended, and any other code gets the plain action-required string.
     */
    fun callToActionStringId(context : Context) : String = when(code){
        EMAIL_NOT_VERIFIED_ERROR_CODE -> context.getString(
            R.string.receipt_error_verify_email)+" \uD83D\uDE42"
        EMPTY_EMAIL_ERROR_CODE -> context.getString(
            R.string.receipt_error_email_empty)+" \uD83D\uDE42"
        else -> context.getString(
            R.string.receipt_error_action_required
        )
    }


    override val toMap: GJMap
        get() {
            var map = super.toMap
            map = map.add(kCode, code)
            map = map.add(kMessage, message)

            return map
        }
    companion object {
        const val kCode = "code"
        const val kMessage = "message"
        const val kReceiptLocalId = "receipt_local_id"

        const val ACTION_REQUIRED_MALFORMED = 400
        const val ACTION_REQUIRED_COUPONS = 517
        const val ACTION_REQUIRED_SHARE = 518
        const val ACTION_REQUIRED_NO_COUPONS_SELECTED = 519
        const val ACTION_REQUIRED_CURRENCY_NO_VALID = 520
        const val ACTION_REQUIRED_COUPON_ALREADY_USED = 521
        const val ACTION_REQUIRED_USER_NOT_FOUND = 527
        const val USER_IS_RESTRICTED = 528
        const val EMAIL_NOT_VERIFIED_ERROR_CODE = 526
        const val EMPTY_EMAIL_ERROR_CODE = 666

        /**
         * Codes 528, 526 and 666 are not in this list.
         */
        val nonRetryableErrors : Collection<Int> = listOf(ACTION_REQUIRED_MALFORMED,
            ACTION_REQUIRED_COUPONS,ACTION_REQUIRED_SHARE,ACTION_REQUIRED_NO_COUPONS_SELECTED,ACTION_REQUIRED_CURRENCY_NO_VALID,
            ACTION_REQUIRED_COUPON_ALREADY_USED,ACTION_REQUIRED_USER_NOT_FOUND)

        val emailNotVerifiedError : Error = Error(GJMap.withKeyValue(kCode, EMAIL_NOT_VERIFIED_ERROR_CODE).add(
            kMessage, "Email not verified"))


        /**
         * For example, a map with code 526, a non-empty message and a receipt_local_id gives an
         * Error, while the same map with code 0 gives null.
         */
        fun from(map: GJMap): Error? {
            return Error(map).takeUnless { !it.isValid() }
        }
    }
}
