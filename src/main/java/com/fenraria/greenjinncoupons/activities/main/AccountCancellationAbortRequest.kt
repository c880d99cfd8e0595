package com.fenraria.greenjinncoupons.activities.main

import com.fenraria.common.useCase.GJRequestAccountCancellationAbortUseCase

internal class AccountCancellationAbortRequest(private val activity: GJMainActivity) {
    suspend fun execute() {
        // A new use case is created on every call and none is kept.
        GJRequestAccountCancellationAbortUseCase().execute(activity)
    }
}
