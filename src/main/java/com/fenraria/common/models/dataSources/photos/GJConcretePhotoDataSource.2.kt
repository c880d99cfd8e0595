package com.fenraria.common.models.dataSources.photos

import android.util.Log
import java.util.UUID

/**
 * Any string that fails UUID parsing yields null instead of throwing.
 */
val String.toUUIDOrNull
    get() = kotlin.runCatching {
        UUID.fromString(this)
    }.getOrNull()

private fun GJConcretePhotoDataSource.log(string: String) {
    Log.d("GJConcretePhotoDataSource", "GJConcretePhotoDataSource> $string")
}
