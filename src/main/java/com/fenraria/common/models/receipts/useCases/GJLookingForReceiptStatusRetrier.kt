/*
 * Wraps a receipt fetch in retryCatching, limited to five attempts, and retries while the response
 * is missing or unsuccessful or the receipt's status is outside the accepted set.
 */
package com.fenraria.common.models.receipts.useCases

import com.fenraria.common.models.receipts.Status
import com.fenraria.common.network.responses.GetReceiptResponse
import com.fenraria.common.utils.retryCatching
import retrofit2.Response

internal class GJLookingForReceiptStatusRetrier(
    private val statuses: Collection<Status>
) {
    // Retries the request until it succeeds with a receipt in one of the given statuses.
    suspend fun executeRequest (block: suspend () -> Response<GetReceiptResponse>): Response<GetReceiptResponse>? {
        return retryCatching(
            times = 5,
            block = block,
            shouldRetryBlock = { response, _ ->
                if (response == null || !response.isSuccessful) true
                else {
                    // A missing body, receipt or status gives null, which is never in statuses, so
                    // that also retries.
                    !statuses.contains(response.body()?.receipt?.status)
                }
            }
        )
    }
}
