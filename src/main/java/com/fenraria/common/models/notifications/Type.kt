/*
 * Maps raw notification type strings to enum constants and sorts the constants into silent,
 * cashback and image groups through companion collections. from() parses a raw value, and when a
 * media URL is present it falls back to Image for unknown values.
 */
package com.fenraria.common.models.notifications

import com.fenraria.common.network.extensions.toURLOrNull

enum class Type(val rawValue: String)  {
    ReceiptStatus("RECEIPT_STATUS"),
    Image("IMAGE"),
    ReceiptsPaid("RECEIPTS_PAID"),
    ReceiptPaid("RECEIPT_PAID"),
    ReceiptReopened("RECEIPT_REOPENED"),
    CouponsUpdate("COUPONS_UPDATE"),
    CouponPreferencesUpdate("COUPON_PREFERENCES_UPDATE"),
    ShopsUpdate("SHOPS_UPDATE"),
    EmailVerified("EMAIL_VERIFIED"),
    ReceiptAccepted("RECEIPT_ACCEPTED"),
    ReceiptRejected("RECEIPT_REJECTED"),
    CampaignBlocked("CAMPAIGN_BLOCKED"),
    InApp("IN-APP"),
    Other("OTHER"),
    BannersUpdate("BANNERS_UPDATED"),
    CouponWithImage("COUPON_WITH_IMAGE"),
    ReceiptReminder("RECEIPT_REMINDER");

    val isSilent: Boolean
        get() = this in silentTypes

    val toShowCashback: Boolean
        get() = this in toShowCashbackTypes

    val showImage: Boolean
        get() = this in imagesTypes

    companion object {
        /**
         * These collections are var, so reassigning one changes isSilent, toShowCashback or
         * showImage for every constant at once.
         */
        var toShowCashbackTypes: Collection<Type> = setOf(ReceiptPaid)

        var receiptStatusTypes: Collection<Type> = setOf(ReceiptStatus, ReceiptRejected, ReceiptAccepted, ReceiptReopened)

        var silentTypes: Collection<Type> = setOf(ShopsUpdate, CouponsUpdate, CampaignBlocked, CouponPreferencesUpdate, BannersUpdate)

        var imagesTypes: Collection<Type> = setOf(Image, CouponWithImage)



        /**
         * @param rawValue : null or a not null [String] value.
         * @param mediaUrl : null or a not nullable [String] value.
         * @return a compatible [Type] instance or null.
         */
        @Suppress("SimplifiableCallChain")
        fun from(rawValue: Any?, mediaUrl: String? = null) = (if (mediaUrl?.toURLOrNull != null) {
            // With a media URL that toURLOrNull accepts, an exact match still wins: from("OTHER",
            // url) is Other, while from("XYZ", url) is Image.
            Type.values().firstOrNull { it.rawValue == rawValue } ?: Image
        } else {
            // Without such a URL, only an exact == match counts, so from("XYZ") and any non-String
            // rawValue give null.
            null
        }) ?: values().firstOrNull { it.rawValue == rawValue }
    }
}
