/*
 * Log helpers for GJDeleteCouponsOfCampaignUseCase at debug, info and error level, each tagged
 * with the class's simple name and prefixed with it plus "> ".
 */
@file:JvmName("GJDeleteCouponsOfCampaignUseCaseKt")

package com.fenraria.common.models.notifications.useCases

import android.util.Log

private fun GJDeleteCouponsOfCampaignUseCase.log(message: String) {
        Log.d(
                GJDeleteCouponsOfCampaignUseCase::class.java.simpleName,
                "${GJDeleteCouponsOfCampaignUseCase::class.java.simpleName}> $message"
        )
}

/**
 * Internal, so the use case's execute can call success and error from its own file.
 */
internal fun GJDeleteCouponsOfCampaignUseCase.success(message: String) {
        Log.i(
                GJDeleteCouponsOfCampaignUseCase::class.java.simpleName,
                "${GJDeleteCouponsOfCampaignUseCase::class.java.simpleName}> $message"
        )
}

internal fun GJDeleteCouponsOfCampaignUseCase.error(message: String) {
        Log.e(
                GJDeleteCouponsOfCampaignUseCase::class.java.simpleName,
                "${GJDeleteCouponsOfCampaignUseCase::class.java.simpleName}> $message"
        )
}
