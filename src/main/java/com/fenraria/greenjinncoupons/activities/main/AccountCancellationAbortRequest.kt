package com.fenraria.greenjinncoupons.activities.main

import com.fenraria.common.models.AccountDeletionRequestModel
import com.fenraria.common.useCase.GJRequestAccountCancellationAbortUseCase

internal class AccountCancellationAbortRequest(private val activity: GJMainActivity) {
    suspend fun execute() {
        // A new use case is created on every call and none is kept.
        GJRequestAccountCancellationAbortUseCase().execute(activity)
    }
}

/**
 * Offers to abort this deletion request. The abort use case asks for confirmation and reads the
 * current request itself.
 */
internal suspend fun AccountDeletionRequestModel.show(activity: GJMainActivity) =
    AccountCancellationAbortRequest(activity).execute()
