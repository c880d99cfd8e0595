/*
 * Asks the user for an email address and sends it to the user service. executeAsync needs a
 * GJBaseActivity and its fragment manager, then shows a yes/no dialog fragment with an input view.
 * Its yes handler passes the live Dialog to onYes, which reads the field and then either shows an
 * error that loops back to a new prompt or enqueues the update request. onUpdateEmailResponse
 * turns the reply into a message dialog and calls onEmailUpdated only on success.
 */
package com.fenraria.profile_feature.useCases.emails

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentManager
import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.components.dialogFragments.GJYesNoDialogFragment
import com.fenraria.common.network.extensions.enqueue
import com.fenraria.common.network.requests.GJEmailRequest
import com.fenraria.common.network.responses.GJResponse
import com.fenraria.profile_feature.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------------------------------------------------
class GJNoEmailUseCase (fromStatusBar: Boolean = false, private val onEmailUpdated : (() -> Unit)? = null) : GJEmailRelatedUseCase(fromStatusBar) {

  // Execute
  // -------------------------------------------------------------------------------------------------------------------
  override fun executeAsync(context: Context?, onDone: ((Boolean) -> Unit)?) {
    // A null or non-activity context ends the use case with onDone(false) and shows nothing.
    val activity = context as? GJBaseActivity ?: run {
      log("This UseCase needs a object instance of GJBaseActivity class to be executed successfully.")
      onDone?.invoke(false)
      return
    }
    val fragmentManager = activity.supportFragmentManager ?: run {
      log("This UseCase needs a FragmentManager object to be executed successfully.")
      onDone?.invoke(false)
      return
    }

    log("Going to show a GJYesNoDialogFragment (fromStatusBar : $fromStatusBar)")
    val dialog = GJYesNoDialogFragment().apply {
      customViewId = R.layout.view_input_dialog
      negativeButtonId = R.string.cancel
      positiveButtonId = R.string.no_email_save
      // onYes needs the fragment's live Dialog to find the input view, so a tap when there is no
      // dialog is ignored.
      onYes = onYes@{ val localDialog = this.dialog ?: return@onYes
                 onYes(activity, fragmentManager, localDialog)
               }
    }
    // onDone(true) means only that the prompt was shown, not that an email was saved.
    MainScope().launch { dialog.show(fragmentManager, "dialog_emailNotVerified")
                         onDone?.invoke(true)
    }
  }

  // On yes:
  // when AlertDialog is YES
  // -------------------------------------------------------------------------------------------------------------------
  internal fun onYes(activity: GJBaseActivity, fragmentManager: FragmentManager, dialog: Dialog) {
    val emailEditText = dialog.findViewById<View>(R.id.email_input) as? EditText ?: return
    val email = emailEditText.text.toString()
    // An empty field shows an error whose OK button opens a new GJNoEmailUseCase, built without
    // onEmailUpdated. A field of only spaces is not empty and is sent.
    if (TextUtils.isEmpty(email)) {
      val message = activity.getString(R.string.no_email_field_is_empty)
      showMessage(activity, message, WhatNext.NoEmail)
      return
    }

    // update email
    GJEnvironment.userService.updateEmail(GJEmailRequest(email)).enqueue {
      // An HTTP error status is handled like a network failure: both pass a null response, which
      // shows no message.
      onResponse = { 
        onUpdateEmailResponse(response = if (it.isSuccessful) it.body() else null,
                              activity = activity, 
                              fragmentManager = fragmentManager)
      }
      onFailure = {
        onUpdateEmailResponse(response = null,
                             activity = activity,
                             fragmentManager = fragmentManager)
      }
    }
  }
  // API response of update email done.
  // -------------------------------------------------------------------------------------------------------------------
  internal fun onUpdateEmailResponse(response : GJResponse?,
                                     activity: GJBaseActivity, 
                                     fragmentManager: FragmentManager) {
    // With a message code of 3 (successCode), the server message is shown with no follow-up and
    // onEmailUpdated runs. With any other code, or a missing code read as 0, the message is shown
    // and OK reopens the prompt.
    val isEmailUpdated = response?.let { 
      val code = response.meta.messageContainer?.codeIntOrNull ?: 0
      val message = response.meta.messageContainer?.message ?: ""
      val success = code == successCode
      showMessage(activity, message, if (success) WhatNext.NoAction else WhatNext.NoEmail)
      success
    } ?: false
    if (!isEmailUpdated) return
    onEmailUpdated?.invoke()
  }

  // Logs
  // -------------------------------------------------------------------------------------------------------------------
  fun log(message : String) { Log.d("GJNoEmailUseCase", "GJNoEmailUseCase> ${message}") }
}
