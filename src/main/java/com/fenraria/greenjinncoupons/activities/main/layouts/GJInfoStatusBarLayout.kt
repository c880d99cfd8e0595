package com.fenraria.greenjinncoupons.activities.main.layouts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.fenraria.common.GJEnvironment
import com.fenraria.common.components.GJLayout
import com.fenraria.common.models.AccountDeletionRequestModel
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.UserConfig
import com.fenraria.common.models.UserInfo
import com.fenraria.greenjinncoupons.R

/**
 * The home screen's notice bar. It shows one notice at a time: a pending account deletion first,
 * then, for full users only, a missing email, then an email not verified yet. With no notice it
 * is gone. A tap asks for the dialog of the notice shown.
 */
class GJInfoStatusBarLayout : GJLayout {
    constructor(context: Context) : super(context) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        createView()
    }

    private enum class Notice(val textId: Int) {
        AccountDeletionRequested(R.string.account_deletion_abort_title),
        NoEmail(R.string.enter_email),
        EmailNotVerified(R.string.not_verified_message_bar)
    }

    var userInfo: UserInfo? = null
    var userConfig: UserConfig? = null
    var userCredentials: GJUserCredentials? = null

    var onShowEmailNotVerifiedDialogRequested: (() -> Unit)? = null
    var onShowNoEmailDialogRequested: (() -> Unit)? = null
    var onAccountDeletionDialogRequested: (() -> Unit)? = null

    private lateinit var textView: TextView
    private var notice: Notice? = null

    /**
     * The deletion request is posted after the user info, so the bar follows it by itself.
     */
    private val accountDeletionRequestObserver = Observer<AccountDeletionRequestModel?> { reloadData() }

    private fun createView() {
        View.inflate(context, R.layout.gj_layout_info_status_bar, this)
        textView = findViewById(R.id.text_view_text)

        // The callbacks are read at tap time, so they can be set after construction.
        setOnClickListener {
            when (notice) {
                Notice.AccountDeletionRequested -> onAccountDeletionDialogRequested?.invoke()
                Notice.NoEmail -> onShowNoEmailDialogRequested?.invoke()
                Notice.EmailNotVerified -> onShowEmailNotVerifiedDialogRequested?.invoke()
                null -> {}
            }
        }

        reloadData()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        GJEnvironment.userInfoDataSource.accountDeletionRequestModel.observeForever(accountDeletionRequestObserver)
    }

    override fun onDetachedFromWindow() {
        GJEnvironment.userInfoDataSource.accountDeletionRequestModel.removeObserver(accountDeletionRequestObserver)
        super.onDetachedFromWindow()
    }

    override fun reloadData() {
        super.reloadData()

        val userInfo = userInfo
        // Restricted users have no account email, so the email notices are for full users only.
        val isFullUser = userCredentials?.type?.isFullUser == true
        notice = when {
            GJEnvironment.userInfoDataSource.accountDeletionRequestModel.value?.isActive == true -> Notice.AccountDeletionRequested
            !isFullUser || userInfo == null -> null
            !userInfo.isEmailValid -> Notice.NoEmail
            !userInfo.isEmailValidated -> Notice.EmailNotVerified
            else -> null
        }

        notice?.let { textView.setText(it.textId) }
        visibility = if (notice == null) View.GONE else View.VISIBLE
    }
}
