/*
 * Shared base for the email use cases: it holds the fromStatusBar flag and passes it on to
 * follow-up use cases. showMessage builds an alert with only an OK button, which can chain into
 * another use case, and shows it in a coroutine on the activity's mainScope.
 */
package com.fenraria.profile_feature.useCases.emails

import android.app.AlertDialog
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.useCase.GJUseCase
import com.fenraria.profile_feature.R
import kotlinx.coroutines.launch

// Abstract class
// ---------------------------------------------------------------------------------------------------------------------
abstract class GJEmailRelatedUseCase(internal val fromStatusBar : Boolean) : GJUseCase() {

  /**
   * Open so a subclass can supply its own tag; otherwise it is defaultDialogTag.
   */
  open val dialogTag : String = defaultDialogTag

  // What next value definition
  // -------------------------------------------------------------------------------------------------------------------
  enum class WhatNext { NoAction, EmailVerification, NoEmail }


  // Show message
  // -------------------------------------------------------------------------------------------------------------------
  internal fun showMessage(activity : GJBaseActivity,
                           message : String,
                           showAfter : WhatNext) {
    // create the dialog
    AlertDialog.Builder(activity)
      .setMessage(message)
      .setNeutralButton(R.string.button_ok) {
        // On OK, showAfter picks the next step: NoEmail opens a new email prompt,
        // EmailVerification starts the not-verified flow, and NoAction just closes the dialog. The
        // next use case gets the same fromStatusBar and a null onDone, so its result goes nowhere.
        _, _ -> if (showAfter == WhatNext.NoEmail) {
                  GJNoEmailUseCase(fromStatusBar).executeAsync(activity, null)
                }
                else if (showAfter == WhatNext.EmailVerification) {
                  GJEmailNotVerifiedUseCase(fromStatusBar).executeAsync(activity, null)
                }
    }.run { activity.mainScope.launch { show() } }
  }

  // Companion
  // -------------------------------------------------------------------------------------------------------------------
  companion object {
    const val defaultDialogTag = "message"
    const val authCode = 2
    const val successCode = 3
  }

}
// ---------------------------------------------------------------------------------------------------------------------
