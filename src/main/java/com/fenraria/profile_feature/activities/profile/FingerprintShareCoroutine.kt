/*
 * Works out the device fingerprint dictionary and offers it as JSON text through the system share
 * chooser.
 */
package com.fenraria.profile_feature.activities.profile

import android.content.Intent
import com.fenraria.greenjinncoupons.useCases.GJCalculateFingerprintDictionaryUseCase
import kotlinx.coroutines.launch

class FingerprintShareCoroutine(
    private val profileActivity: GJProfileActivity
) {
    suspend operator fun invoke() {
        // The value returned by chainableExecute is cast back to the use case type so that its
        // result can be read.
        val fingerprintDict = (GJCalculateFingerprintDictionaryUseCase().chainableExecute(profileActivity) as GJCalculateFingerprintDictionaryUseCase).result

        // The share intent is started in the activity's mainScope, not in the calling coroutine.
        profileActivity.mainScope.launch {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            // If the result is null, an empty string is shared.
            sendIntent.putExtra(Intent.EXTRA_TEXT, fingerprintDict?.toMap?.json ?: "")
            sendIntent.type = "text/plain"

            val shareIntent = Intent.createChooser(sendIntent, "Fingerpint")
            profileActivity.startActivity(shareIntent)
        }
    }
}
