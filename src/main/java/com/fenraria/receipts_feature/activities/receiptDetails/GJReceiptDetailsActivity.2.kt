package com.fenraria.receipts_feature.activities.receiptDetails

import android.util.Log
import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.models.receipts.getAsRequest
import com.fenraria.common.models.receipts.useCases.GJReceiptInitialisationUseCaseStats
import com.fenraria.common.network.extensions.GJNetworkHeaders
import com.fenraria.common.utils.GJTimeUtils
import com.fenraria.common.utils.getCompressedBase64String
import com.fenraria.common.utils.safeFormat
import java.util.Date

internal fun GJReceiptDetailsActivity.log(message: String) {
    Log.d("GJReceiptDetailsActivity", "GJReceiptDetailsActivity> $message")
}

internal fun GJReceiptDetailsActivity.error(message: String) {
    Log.e("GJReceiptDetailsActivity", message)
}

/**
 * Packs the receipt's request fields, retry stats, per-coupon update times and user agent into
 * JSON. Then appends the modified date and error, compresses and Base64-encodes it. With no error
 * the tail reads "null (null)".
 */
internal val GJReceipt.additionalInfo: String get() {
    val parameters = this.getAsRequest().toMap
    parameters.add("last_try_GJReceiptInitialisationUseCase_timestamp", GJReceiptInitialisationUseCaseStats.getLatestTryTimeStamp(localId).getAsTimestampToFormattedUTCWithUTCTimezone())
    parameters.add("retry_for_signature", GJReceiptInitialisationUseCaseStats.count(localId))
    parameters.add("coupon_timestamp", coupons.map { it.id to it.lastUpdateTimestamp.getAsTimestampToFormattedUTCWithUTCTimezone() }.toMap())
    parameters.add("user_agent", GJNetworkHeaders.userAgent)
    return getCompressedBase64String("${parameters.json} ${GJTimeUtils.UTCDateFormatterWithUTCTimezone.format(modified)} ${error?.message} (${error?.code})")
}

/**
 * Input is seconds. Multiplying by 1000L widens to Long before multiplying, so large values don't
 * overflow Int: 1700000000 gives 1700000000000 ms.
 */
private fun Int.getAsTimestampToFormattedUTCWithUTCTimezone(): String {
    return GJTimeUtils.UTCDateFormatterWithUTCTimezone.safeFormat(
        Date(this * 1000L) // the timestamp is in seconds
    )
}
