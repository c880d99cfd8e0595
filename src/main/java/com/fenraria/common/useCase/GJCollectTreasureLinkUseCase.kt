/*
 * Fetches a device-fingerprinted link from the user service and keeps its path together with the
 * response ETag. execute sets lastSharedUrlPartAndETAG only when every step succeeds, and
 * isSuccessful reads that field.
 */
package com.fenraria.common.useCase

import android.content.Context

import com.fenraria.common.GJEnvironment
import com.fenraria.common.network.extensions.toURLOrNull
import com.fenraria.greenjinncoupons.network.requests.GJFingerPrintRequest
import com.fenraria.greenjinncoupons.useCases.GJCalculateFingerprintDictionaryUseCase

import java.util.UUID

import kotlinx.coroutines.withContext

class GJCollectTreasureLinkUseCase : GJSuspendableUseCase() {

  var lastSharedUrlPartAndETAG: Pair<String, String>? = null
  override val isSuccessful: Boolean get() = lastSharedUrlPartAndETAG != null

  internal var context: Context? = null

  override suspend fun execute(context: Context?) = withContext(preferredDispatcher) {

    this@GJCollectTreasureLinkUseCase.context = context

    // calculating fingerPrint
    val fingerPrint = (GJCalculateFingerprintDictionaryUseCase().chainableExecute(context) as GJCalculateFingerprintDictionaryUseCase).result ?: run {
      error("Cannot calculate a fingerpint for this device")
      return@withContext
    }

    // Any exception from the call becomes a null response, which is handled the same way as a
    // missing body below.
    val response = GJEnvironment.userService.runCatching {
      collectSharedLink(GJFingerPrintRequest(fingerPrint))
    }.getOrNull()

    val urlStringComponent: String = response?.body()?.url ?: run {
      error("No valid response from server ${response?.code()} __ '${response?.errorBody()?.string()}'")
      return@withContext
    }

    log("Going to activate url $urlStringComponent...")

    // A file part of /a/b?q=1 with query q=1 yields a/b; a string that doesn't parse as a URL is
    // kept whole.
    val extractedURLStringComponent = urlStringComponent.toURLOrNull?.let {
      it.file.removeSuffix(it.query.orEmpty())
             .removeSuffix("?")
             .removePrefix("/")
    } ?: urlStringComponent

    if (extractedURLStringComponent.isEmpty()) return@withContext

    // Without an ETag header a random UUID is used, so the stored pair always gets a second value.
    val etag = response.headers()["ETag"] ?: UUID.randomUUID().toString()
    lastSharedUrlPartAndETAG = extractedURLStringComponent to etag

  }

}
