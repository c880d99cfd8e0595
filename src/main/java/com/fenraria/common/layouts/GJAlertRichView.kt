/*
 * Fills an inflated alert layout with a title, a description, an optional logo and up to two
 * buttons, and can present itself as the content of an AlertDialog. Callers set the public fields
 * and tap callbacks, then call showDialog. showDialog runs render to copy the fields into the
 * child views, then wraps this view in a new dialog. Button taps go straight to the callbacks,
 * which are read at tap time, and dismiss closes the last dialog shown.
 */
package com.fenraria.common.layouts

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.fenraria.common.R
import com.fenraria.common.components.GJLayout

class GJAlertRichView : GJLayout {
    var mainTitle: String? = null
    var descriptionText: String? = null
    var imageLogoId: Int? = null
    var leftButtonTitle: String? = null
    var rightButtonTitle: String? = null

    private lateinit var contentContainerLayout: GJLayout
    private lateinit var mainTitleLabel: TextView
    private lateinit var descriptionLabel: TextView
    private lateinit var imageLogoView: ImageView
    private lateinit var buttonLeft: Button
    private lateinit var buttonRight: Button

    private var alertDialog: AlertDialog? = null

    var onTapOnLeftButton: (() -> Unit)? = null
    var onTapOnRightButton: (() -> Unit)? = null

    constructor(context: Context) : super(context) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        createView()
    }

    private fun createView() {
        inflate(context, R.layout.alert_rich_view, this)
        contentContainerLayout = findViewById(R.id.gj_layout_content_container)
        mainTitleLabel = findViewById(R.id.main_title_label)
        descriptionLabel = findViewById(R.id.description_label)
        imageLogoView = findViewById(R.id.image_logo)
        buttonLeft = findViewById(R.id.button_left)
        buttonRight = findViewById(R.id.button_right)
        contentContainerLayout.setOnClickListener {
            // consumes taps on the content
        }
        buttonLeft.setOnClickListener {
            onTapOnLeftButton?.let { it() }
        }
        buttonRight.setOnClickListener {
            onTapOnRightButton?.let { it() }
        }
    }

    /**
     * A null logo id or button title hides that view with GONE, so an alert with only
     * rightButtonTitle set shows a single button.
     */
    override fun render() {
        mainTitleLabel.text = mainTitle
        descriptionLabel.text = descriptionText
        if (imageLogoId !== null) {
            imageLogoView.setImageResource(this.imageLogoId!!)
        } else {
            imageLogoView.visibility = View.GONE
        }
        if (leftButtonTitle !== null) {
            buttonLeft.text = leftButtonTitle
        } else {
            buttonLeft.visibility = View.GONE
        }
        if (rightButtonTitle !== null) {
            buttonRight.text = rightButtonTitle
        } else {
            buttonRight.visibility = View.GONE
        }
        super.render()
    }

    fun showDialog(activity: Activity) {
        render()
        // The earlier dialog is closed and the view is taken out of its current parent first,
        // because a View can have only one parent and the new dialog must be able to add it.
        alertDialog?.dismiss()
        (parent as? ViewGroup)?.removeView(this)
        val dialog = AlertDialog.Builder(activity)
            .setView(this)
            .create()
        // The transparent window background lets only the inflated layout's own background show,
        // without the dialog's default frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        dialog.show()
        // Kept so that dismiss and the next showDialog can close this dialog.
        alertDialog = dialog
    }

    fun dismiss() {
        alertDialog?.dismiss()
    }
}
