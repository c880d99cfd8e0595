/*
 * Shows a rating prompt only when the session's claim count is exactly the second one, and reports
 * what the user chose to the server through userService.rating. The context must be a
 * GJBaseActivity; it hosts a GJContainerDialogFragment whose layout gets the onRating callback
 * once the add transaction commits. onRating closes the fragment and branches: no rating is
 * reported as Closed, a low rating as Submitted, and a rating of 4 or more opens a store dialog
 * whose two buttons report RatedInStore or DidntGoToStore. onDone receives false only on the two
 * early exits and true for every rating outcome.
 */
package com.fenraria.common.useCase

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import com.fenraria.common.GJEnvironment
import com.fenraria.common.R
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.components.GJRatingLayout
import com.fenraria.common.components.GJRatingLayout.Companion.GJContainerDialogFragment
import com.fenraria.common.network.extensions.executeAsync
import com.fenraria.common.network.extensions.open
import com.fenraria.common.network.requests.GJRatingRequest
import com.fenraria.common.utils.GJSharedSettings
import com.fenraria.common.utils.getAsOrdinal

class GJRatingSubmitUseCase: GJUseCase() {

    override fun executeAsync(context: Context?, onDone: ((success: Boolean) -> Unit)?) {

        // Only an exact match passes: a count of 1 or 3 logs the count as an ordinal, calls
        // onDone(false), and shows no UI.
        if (GJSharedSettings.numberOfClaimsDoneOnThisSession != claimThatTriggerRatingCallToAction) {

            error(
                "Not the right claim to show the rating UX flow. The current claim is the ${
                    (
                        GJSharedSettings.numberOfClaimsDoneOnThisSession
                    ).getAsOrdinal()
                } one."
            )
            log("END.")
            onDone?.invoke(false)
            return
        }

        // A null context or any non-GJBaseActivity context fails the safe cast and ends before the
        // fragment is created.
        val activity: GJBaseActivity = context as? GJBaseActivity ?: run {
            error("This useCase requires a ${Context::class.simpleName} object which is a ${GJBaseActivity::class.simpleName} object. END.")
            onDone?.invoke(false)
            return
        }

        val gjExpandedModeContainerFragmentForRating = GJContainerDialogFragment()

        // An anonymous function rather than a lambda, so each plain return below leaves only this
        // callback and never executeAsync.
        val onRating = fun(ratingValueOrNull : Int?) {

            // The fragment is dismissed first on every path; the AllowingStateLoss variant avoids
            // an exception if the activity has already saved its state.
            gjExpandedModeContainerFragmentForRating.dismissAllowingStateLoss()

            // Null means the layout was closed without a rating, which is reported with value -1.
            if (ratingValueOrNull == null) {

                log(ratingValueOrNull, Action.Closed)
                GJEnvironment.userService.rating(GJRatingRequest(value = -1, action = Action.Closed.rawValue)).executeAsync()
                onDone?.invoke(true)
                log("END.")
                return

            }

            // With a threshold of 4, a rating of 3 is only reported as Submitted, while 4 or 5
            // goes on to the store dialog.
            if (ratingValueOrNull < minRatingToReportToStore) {
                log("The rating is too low. Avoid to ask to this user to go the store.")
                log(ratingValueOrNull, Action.Submitted)
                GJEnvironment.userService.rating(GJRatingRequest(value = ratingValueOrNull, action = Action.Submitted.rawValue)).executeAsync()
                log("END.")
                onDone?.invoke(true)
                return
            }

            // setCancelable(false) stops back or outside taps from dismissing the dialog, so one
            // of the two buttons, each calling onDone(true), ends the flow.
            AlertDialog.Builder(activity)
                .setTitle(R.string.Rating_Dialog_Title)
                .setMessage(R.string.Rating_Dialog_Subtitle)
                .setPositiveButton(R.string.Rating_Dialog_Yes) { _, _ ->

                    success("User is going to the Store")
                    log(ratingValueOrNull, Action.RatedInStore)
                    GJEnvironment.userService.rating(GJRatingRequest(value = ratingValueOrNull, action = Action.RatedInStore.rawValue)).executeAsync()
                    // If the store URI cannot be built or nothing opens it, RatedInStore is still
                    // reported and onDone still fires.
                    try {
                        activity.getStoreAppUri()?.open(activity)
                    } catch (ignored: ActivityNotFoundException) {
                    }
                    log("END.")
                    onDone?.invoke(true)

                }
                .setNegativeButton(R.string.Rating_Dialog_No) { _, _ ->

                    log("User refused to go to the Store.")
                    log(ratingValueOrNull, Action.DidntGoToStore)
                    GJEnvironment.userService.rating(GJRatingRequest(value = ratingValueOrNull, action = Action.DidntGoToStore.rawValue)).executeAsync()
                    onDone?.invoke(true)
                    log("END.")

                }
                .setCancelable(false)
                .show()

        }

        log("Going to show a ${GJRatingLayout::class.simpleName}")
        // The callback is attached in runOnCommit, after the fragment has been added; if its
        // layout is still null at that point, the assignment is skipped.
        activity.supportFragmentManager.beginTransaction().add(gjExpandedModeContainerFragmentForRating, GJContainerDialogFragment.tag).runOnCommit{

            gjExpandedModeContainerFragmentForRating.layout?.onRating = onRating

        }.commitAllowingStateLoss()

    }

    companion object {

        /**
         * Compared with GJSharedSettings.numberOfClaimsDoneOnThisSession.
         */
        const val claimThatTriggerRatingCallToAction = 2
        /**
         * Lowest rating that leads to the store dialog.
         */
        const val minRatingToReportToStore = 4

        /**
         * rawValue is the action string sent in GJRatingRequest, while the log helper prints the
         * enum name, for example DidntGoToStore rather than "Didnt go to Store".
         */
        enum class Action(val rawValue: String) {

            Closed("Closed"),
            Submitted("Submitted"),
            RatedInStore("Rated in Store"),
            DidntGoToStore("Didnt go to Store")

        }

    }


}
