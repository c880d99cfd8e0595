/*
 * Shows a message for a failed use case. It uses the API error text from a profile picture upload,
 * and falls back to the generic network error string for any other use case or when that text is
 * null.
 */
package com.fenraria.profile_feature.activities.profile

import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.profile_feature.R
import com.fenraria.profile_feature.useCases.GJSendProfilePictureToServerUseCase

class UseCaseResultHandler(
    val profileActivity: GJProfileActivity
) : (GJSuspendableUseCase) -> Unit {

    override fun invoke(it: GJSuspendableUseCase) {
        profileActivity.showMessage((it as? GJSendProfilePictureToServerUseCase)?.errorMessageFromAPI ?: profileActivity.getString(R.string.generic_network_error_message))
    }
}
