/*
 * Gathers the real screen size and density, the OS release, the default timezone ID and a public
 * IP from the user service. It builds a fingerprint dictionary only when that IP passes isIP. The
 * work runs on preferredDispatcher. After execute finishes, isSuccessful tells whether result was
 * set.
 */
package com.fenraria.greenjinncoupons.useCases

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager

import com.fenraria.common.GJEnvironment
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.isIP
import com.fenraria.greenjinncoupons.models.GJFingerprintDictionary

import java.util.TimeZone

import kotlinx.coroutines.withContext

class GJCalculateFingerprintDictionaryUseCase : GJSuspendableUseCase() {
    var result: GJFingerprintDictionary? = null

    override val isSuccessful: Boolean get() {
        return result != null
    }

    /**
     * context must be non-null, because a null context makes the cast to WindowManager throw.
     */
    override suspend fun execute(context: Context?) {
        withContext(preferredDispatcher) {
            val wm = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val displayMetrics = DisplayMetrics()
            // getRealMetrics gives the full display size, including system bars, not just the app
            // window.
            wm.defaultDisplay.getRealMetrics(displayMetrics)
            val screenHeight = displayMetrics.heightPixels
            val screenWidth = displayMetrics.widthPixels
            val screenDensity = displayMetrics.density
            val version = Build.VERSION.RELEASE
            val timezone = TimeZone.getDefault().id
            val userService = GJEnvironment.userService
            // Any thrown error or a missing body turns into a null ip, so a failed lookup goes to
            // the warning branch instead of ending execute.
            val ip = try {
                userService.getIp()
            } catch (_: Throwable) {
                null
            }?.body()?.ip
            if (ip != null && ip.isIP()) {
                // Pixel counts are ints and are widened to Float to fit the constructor. For
                // example, a width of 1080 becomes 1080.0.
                result = GJFingerprintDictionary(
                    ip, screenWidth.toFloat(), screenHeight.toFloat(),
                    version, timezone, screenDensity
                )
            } else {
                // No valid IP: the result stays unset
                Log.w(GJCalculateFingerprintDictionaryUseCase::class.java.simpleName, "No valid IP as has been found by API")
            }
        }
    }
}
