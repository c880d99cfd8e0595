/*
 * Helpers for GJRatingSubmitUseCase: building the app's store URI, plus log wrappers that tag
 * every message with the class's simple name and prefix it with that name and "> ". JvmName fixes
 * the Java facade class name.
 */
@file:JvmName("GJRatingSubmitUseCaseKt")

package com.fenraria.common.useCase

import android.content.Context
import android.net.Uri
import android.util.Log
import com.fenraria.common.R

internal fun Context.getStoreAppUri(): Uri? {

    // Formats the generic_store_url resource with packageName; any exception from formatting or
    // parsing becomes null, and the caller then opens nothing.
    return runCatching { Uri.parse(String.format(getString(R.string.generic_store_url), packageName)) }.getOrNull()

}

/**
 * A null rating prints as NO_RATING.
 */
internal fun GJRatingSubmitUseCase.log(rating: Int?, action: GJRatingSubmitUseCase.Companion.Action) = log("Reporting to server: ${rating ?: "NO_RATING"} - $action")
internal fun GJRatingSubmitUseCase.log(string: String) = Log.d(GJRatingSubmitUseCase::class.simpleName, "${GJRatingSubmitUseCase::class.simpleName}> $string")
internal fun GJRatingSubmitUseCase.error(string: String) = Log.e(GJRatingSubmitUseCase::class.simpleName, "${GJRatingSubmitUseCase::class.simpleName}> $string")
@Suppress("unused")
private fun GJRatingSubmitUseCase.warning(string: String) = Log.w(GJRatingSubmitUseCase::class.simpleName, "${GJRatingSubmitUseCase::class.simpleName}> $string")
internal fun GJRatingSubmitUseCase.success(string: String) = Log.i(GJRatingSubmitUseCase::class.simpleName, "${GJRatingSubmitUseCase::class.simpleName}> $string")
