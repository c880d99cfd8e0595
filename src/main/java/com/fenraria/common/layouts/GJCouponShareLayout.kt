package com.fenraria.common.layouts

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import coil.request.ImageRequest

import com.fenraria.common.R
import com.fenraria.common.components.GJLayout
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.sharingContent.GJSharingCouponContent
import com.fenraria.common.network.GJNetwork

import io.noties.markwon.Markwon

class GJCouponShareLayout: GJLayout {

    constructor(context: Context): super(context) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        createView()
    }


    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        createView()
    }
    private lateinit var titleTextView: TextView
    private lateinit var subtitleTextView: TextView
    private lateinit var leftCaptionTextView: TextView
    private lateinit var rightCaptionTextView: TextView
    private lateinit var rightImageView: ImageView
    private lateinit var leftImageView: ImageView
    private lateinit var markwon: Markwon
    private lateinit var termsAndConditionsTextView: TextView
    private lateinit var button: Button

    var sharingContent: GJSharingCouponContent? = null
    var coupon: GJCoupon? = null
    var onTapOnButton: (() -> Unit)? = null

    private fun createView() {
        inflate(context, R.layout.gj_layout_coupon_share, this)
        // Consume taps so they don't fall through to views underneath
        setOnClickListener {}

        markwon = Markwon.create(context)

        collectUIObjects()
        button.apply {
            setOnClickListener {
                onTapOnButton?.invoke()
            }
        }
        reloadData()
    }

    private fun collectUIObjects() {
        titleTextView = findViewById(R.id.text_view_title)
        subtitleTextView = findViewById(R.id.text_view_text)
        leftCaptionTextView = findViewById(R.id.text_view_left_caption)
        rightCaptionTextView = findViewById(R.id.text_view_right_caption)
        rightImageView = findViewById(R.id.image_view_right)
        leftImageView = findViewById(R.id.image_view_left)
        button = findViewById(R.id.button)
        termsAndConditionsTextView = findViewById(R.id.text_view_terms_and_conditions)
    }

    override fun reloadData() {
        super.reloadData()

        titleTextView.text = sharingContent?.title ?: ""
        subtitleTextView.text = sharingContent?.subtitle ?: ""
        markwon.setMarkdown(termsAndConditionsTextView, sharingContent?.termsAndConditions ?: "")
        sharingContent?.productImageUrl.let {
            GJNetwork.defaultImageLoader.enqueue(
                ImageRequest.Builder(rightImageView.context)
                    .data(it)
                    .target(rightImageView)
                    .build()
            )
        }
        sharingContent?.extraImageUrl.let {
            GJNetwork.defaultImageLoader.enqueue(
                ImageRequest.Builder(leftImageView.context)
                    .data(it)
                    .target(leftImageView)
                    .build()
            )
        }
        sharingContent?.buttonText?.let {
            button.text = it
        }

        // "$$" in the caption is replaced by the reward amount, unless the reward is zero
        val leftCaption = sharingContent?.rewardMoneyAmount
            ?.takeIf { !it.isZero }
            ?.displayableString?.let {
                sharingContent?.extraImageText?.replace("\$\$", it)
            }
            ?: ""
        markwon.setMarkdown(leftCaptionTextView, leftCaption)

        markwon.setMarkdown(rightCaptionTextView, sharingContent?.productImageText ?: "")
    }

    companion object {
        class GJContainerDialogFragment : DialogFragment() {
            companion object {
                val tag = GJContainerDialogFragment::class.java.simpleName
            }

            val layout: GJCouponShareLayout?
                get() = view?.findViewById(R.id.gj_layout_coupon_share)

            override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
                val dialog = super.onCreateDialog(savedInstanceState)
                dialog.run {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    window?.setBackgroundDrawable(null)
                }
                return dialog
            }

            override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
                return inflater.inflate(R.layout.gj_layout_coupon_share_container, container, false)
            }

            override fun onResume() {
                super.onResume()
                setExternalMarginsInPixelsAndWrapContentAsHeight(resources.getDimensionPixelSize(R.dimen.big_margin))
            }
        }
    }
}
