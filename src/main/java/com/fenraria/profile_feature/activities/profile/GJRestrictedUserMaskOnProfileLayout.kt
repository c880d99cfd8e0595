/*
 * Shows a mask over the profile screen with three login buttons, and hides it when the current
 * credentials are of a full-user type. Each constructor inflates the layout and wires the buttons
 * to the optional callbacks, so a tap does nothing while its callback is null. Visibility changes
 * only inside reloadData, so assigning userCredentials alone does not show or hide the mask until
 * reloadData runs again.
 */
package com.fenraria.profile_feature.activities.profile

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.fenraria.common.components.GJLayout
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.profile_feature.R

class GJRestrictedUserMaskOnProfileLayout : GJLayout {

    var onLoginRequested: (() -> Unit)? = null
    var onLoginWithAppleRequested: (() -> Unit)? = null
    var onLoginWithFacebookRequested: (() -> Unit)? = null

    private lateinit var loginButton: View
    private lateinit var loginWithFacebookButton: View
    private lateinit var signInWithAppleFacebookButton: View

    /**
     * Read only in reloadData; while it is null the mask stays visible.
     */
    var userCredentials: GJUserCredentials? = null

    constructor(context: Context) : super(context) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        createView()
    }

    private fun createView() {
        inflate(context, R.layout.gj_layout_restricted_user_mask_on_profile, this)

        loginButton = findViewById(R.id.button_login)
        loginWithFacebookButton = findViewById(R.id.button_facebook)
        signInWithAppleFacebookButton = findViewById(R.id.button_sign_in_with_apple)

        loginButton.setOnClickListener {
            onLoginRequested?.invoke()
        }
        loginWithFacebookButton.setOnClickListener {
            onLoginWithFacebookRequested?.invoke()
        }
        signInWithAppleFacebookButton.setOnClickListener {
            onLoginWithAppleRequested?.invoke()
        }

        setOnClickListener {
            // We want to prevent this view from calling onClick event listeners assigned below it.
            // Simplest solution for that is to assign empty onClickListener for current view.
        }

        // At construction userCredentials is still null, so this first pass leaves the mask
        // VISIBLE.
        reloadData()
    }

    override fun reloadData() {
        super.reloadData()
        // The ?. chain turns a missing credential or type into false, e.g. null credentials give
        // isFullUser false and the mask becomes VISIBLE; only a type reporting isFullUser true
        // hides it.
        val isFullUser = userCredentials?.type?.isFullUser == true
        visibility = if (isFullUser) GONE else VISIBLE
    }

}
