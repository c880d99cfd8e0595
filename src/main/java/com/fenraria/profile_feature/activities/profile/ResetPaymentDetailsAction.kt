/*
 * Suspendable action that only forwards to the activity's resetPaymentAccountType.
 */
package com.fenraria.profile_feature.activities.profile

class ResetPaymentDetailsAction(
    val activity: GJProfileActivity
) {
    suspend operator fun invoke() {
        activity.resetPaymentAccountType()
    }
}
