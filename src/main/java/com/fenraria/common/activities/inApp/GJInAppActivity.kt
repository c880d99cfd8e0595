/*
 * Shows a full-screen in-app message from a GJInAppViewModel built out of the launching intent.
 * onCreate binds the views, wires the close and call-to-action taps, builds the model and then
 * calls reloadData, which loads the image and applies texts and colors. A call-to-action tap picks
 * one target in a fixed order: an Android or generic URL, then a web view page, then a coupon
 * returned to the caller as a result. It then finishes.
 */
package com.fenraria.common.activities.inApp

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.emoji.widget.EmojiTextView
import com.fenraria.common.GJBaseApplication
import com.fenraria.common.R
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.activities.bannerWebView.BannerWebViewActivity
import com.fenraria.common.activities.startOn
import com.fenraria.common.components.GJCloseButton
import com.fenraria.common.network.GJNetwork
import com.fenraria.common.network.extensions.open
import com.fenraria.common.viewModels.GJInAppViewModel
import coil.request.ImageRequest
import java.util.Random
import kotlin.math.ceil

class GJInAppActivity : GJBaseActivity() {
    /**
     * One drawable is reused as the button background and reconfigured on each reloadData call.
     */
    private val gradientDrawable = GradientDrawable()
    /**
     * Null until onCreate builds it, and reloadData and the tap handler return early while it is
     * null.
     */
    private var model: GJInAppViewModel? = null
    private lateinit var closeButton: GJCloseButton
    private lateinit var headerTextView: EmojiTextView
    private lateinit var mainTextView: EmojiTextView
    private lateinit var imageView: ImageView
    private lateinit var callToActionButton: Button
    private lateinit var container: View

    override val layoutId: Int? get() = R.layout.activity_in_app

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lateinit views must be bound before the handlers and reloadData touch them, or those
        // accesses throw.
        collectUIObjects()
        closeButton.onTapHandler = { finish() }
        callToActionButton.setOnClickListener {
            onTapOnCallToActionButton()
        }
        model = GJInAppViewModel.Factory()
            .from(intent)
            .create(GJInAppViewModel::class.java)
        reloadData()
    }

    override fun reloadData() {
        super.reloadData()
        // A local copy lets the compiler treat the mutable property as non-null.
        val model = this.model ?: return
        GJNetwork.defaultImageLoader.enqueue(
            ImageRequest.Builder(imageView.context).data(model.imageUrl).target(imageView).build())
        callToActionButton.text = model.callToAction.text
        container.setBackgroundColor(model.backgroundColor)
        // The close button takes the call-to-action text color and is then re-rendered with it.
        closeButton.tint = model.callToAction.textColor
        closeButton.render()
        callToActionButton.setTextColor(model.callToAction.textColor)
        gradientDrawable.cornerRadius = 4f
        gradientDrawable.setColor(model.callToAction.backgroundColor)
        // The border is 2 dp rounded up to whole pixels; for example, a density of 2.625 gives
        // ceil(5.25) = 6 px.
        gradientDrawable.setStroke(ceil(resources.displayMetrics.density * 2.0).toInt(),
            model.callToAction.borderColor)
        callToActionButton.background = gradientDrawable
        headerTextView.setTextColor(model.textColor)
        headerTextView.text = model.header
        mainTextView.setTextColor(model.textColor)
        mainTextView.text = model.mainText
    }

    private fun collectUIObjects() {
        container = findViewById(R.id.in_app_container)
        closeButton = container.findViewById(R.id.gj_close_button)
        imageView = container.findViewById(R.id.in_app_image)
        callToActionButton = container.findViewById(R.id.in_app_cta)
        headerTextView = container.findViewById(R.id.in_app_header)
        mainTextView = container.findViewById(R.id.in_app_text)
    }

    private fun onTapOnCallToActionButton() {
        val model = this.model ?: return
        var urlAndroid = model.callToAction.urlAndroid
        // An empty Android URL falls back to the generic url.
        if(TextUtils.isEmpty(urlAndroid)) {
            urlAndroid = model.callToAction.url
        }
        if(!TextUtils.isEmpty(urlAndroid)) {
            // If parsing fails the result is null and nothing opens, but the activity still
            // finishes below.
            val uri = kotlin.runCatching { Uri.parse(urlAndroid) } .getOrNull()
            if(uri != null) {
                uri.open(this)
            }
        } else if(!TextUtils.isEmpty(model.callToAction.webview)) {
            val webViewIntent = Intent(this, BannerWebViewActivity::class.java)
                .putExtra("EXTRA_URL", model.callToAction.webview)
            webViewIntent.startOn(this)
        } else if(!TextUtils.isEmpty(model.callToAction.couponId)) {
            val couponId = model.callToAction.couponId
            if(couponId != null) {
                // The result code and the extra key come from the application, and !! throws if
                // either is null.
                val resultCode = GJBaseApplication.kShowCouponResultCodeFromGJMainActivity()!!
                val intent = Intent().putExtra(GJBaseApplication.kCouponToShowFromGJMainActivity()!!, couponId)
                setResult(resultCode, intent) // do not launch it, only return the intent with data
            }
        }
        // Once a model exists, the activity finishes on every tap, even when no target matched.
        finish()
    }

    companion object {
        /**
         * A code from 0 to 9998, picked once when the class is initialized.
         */
        public val allowShowCouponsInCallToActionRequestCode = Random().nextInt(9999)
    }
}
