/*
 * Custom layout that inflates a rating bar with submit and skip buttons, and reports the user's
 * choice through the onRating callback. Every constructor runs the same setup: inflate, look up
 * the views, wire the listeners, then call reloadData. Each rating change calls reloadData again,
 * which keeps submit enabled only while the rating is above zero. The nested DialogFragment shows
 * the container layout in a titleless, non-cancelable dialog and sizes its window when it resumes.
 */
package com.fenraria.common.components

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.fragment.app.DialogFragment
import com.fenraria.common.R

class GJRatingLayout: GJLayout {

    lateinit var ratingBar: AppCompatRatingBar
    lateinit var submitButton: View
    lateinit var notNowButton: View

    /**
     * Gets the whole-star rating on submit or null on skip, and nothing happens while it is unset.
     */
    var onRating : ((Int?) -> Unit)? = null

    constructor(context: Context) : super (context) {
        createView()
    }
    
    constructor(context: Context, attrs: AttributeSet?) : super (context, attrs) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        createView()
    }

    private fun createView() {
        // Inflation has to come before collectUIObjects, because the lateinit views are looked up
        // among the inflated children.
        inflate(context, R.layout.gj_layout_rating, this)
        collectUIObjects()
        // toInt truncates, so a rating of 3.5 is reported as 3.
        submitButton.setOnClickListener { onRating?.invoke(ratingBar.rating.toInt()) }
        notNowButton.setOnClickListener { onRating?.invoke(null) }
        ratingBar.setOnRatingBarChangeListener { _, _, _ -> reloadData() }
        // Sets submit's enabled state for the rating the bar starts with.
        reloadData()
    }

    override fun reloadData() {
        super.reloadData()
        // A rating of 0.0 disables submit, and 0.5 or more enables it.
        submitButton.isEnabled = ratingBar.rating > 0
    }

    private fun collectUIObjects(){
        ratingBar = findViewById(R.id.rating_bar)
        submitButton = findViewById(R.id.button_submit)
        notNowButton = findViewById(R.id.button_skip)
    }

    companion object {

        class GJContainerDialogFragment : DialogFragment() {
            /**
             * Null until onCreateView has produced the view, or if no child has that id.
             */
            val layout: GJRatingLayout?
                get() = view?.findViewById(R.id.gj_layout_rating)

            override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
                val dialog = super.onCreateDialog(savedInstanceState)
                dialog.apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    window?.setBackgroundDrawable(null)
                }
                return dialog
            }

            override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
                return inflater.inflate(R.layout.gj_layout_rating_container, container, false)
            }

            override fun onResume() {
                super.onResume()
                // For example, a 1080px-wide screen with a 32px margin gives a window 1016px wide.
                setExternalMarginsInPixelsAndWrapContentAsHeight(externalMarginInPixels = resources.getDimensionPixelSize(R.dimen.big_margin))
                // Back presses and outside taps no longer close the dialog.
                isCancelable = false
            }
            companion object {
                /**
                 * Class simple name, for use as the fragment tag when showing or finding this
                 * dialog.
                 */
                val tag = GJRatingLayout.Companion.GJContainerDialogFragment::class.java.simpleName
            }
        }
    }
}

// Makes the dialog as wide as the screen minus the margin on each side, with wrap-content height.
private fun DialogFragment.setExternalMarginsInPixelsAndWrapContentAsHeight(externalMarginInPixels: Int) =
    dialog?.window?.setLayout(resources.displayMetrics.widthPixels- (externalMarginInPixels * 2), ViewGroup.LayoutParams.WRAP_CONTENT)
