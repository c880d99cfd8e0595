/*
 * Fills the coupon details layout from a GJSelectableCoupon and drives its stores map. reloadData
 * writes the texts, labels, discount colours and either the coupon image or the media slider right
 * away. It then starts a coroutine on the layout's own MainScope that loads shops when none were
 * given, clears the map if the coupon changed, and reloads it. Each reload cancels the previous
 * map job, detaching cancels it too, and attaching again restarts it only if it was cancelled; the
 * storesMapNeedsClear flag outlives cancelled jobs, so a requested clear is done by whichever job
 * runs next.
 */
package com.fenraria.common.layouts

import androidx.core.widget.NestedScrollView
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import coil.request.ImageRequest
import com.fenraria.common.R
import com.fenraria.common.components.GJCouponExpireDateLayout
import com.fenraria.common.components.GJCouponLabelLayout
import com.fenraria.common.components.GJLayout
import com.fenraria.common.components.GJStoresMapLayout
import com.fenraria.common.components.setGoneWhen
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJSelectableCoupon
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.models.shops.suspendableAll
import com.fenraria.common.models.stores.GJStore
import com.fenraria.common.network.GJNetwork
import com.fenraria.common.utils.GJColors
import com.smarteist.autoimageslider.SliderView
import io.noties.markwon.Markwon
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * True for any scroll offset other than the top, for example 1 or 240 pixels.
 */
private val NestedScrollView.needToResetTheScrollY
    get() = scrollY != 0

/**
 * One coupon's details over a NestedScrollView: the header (image or media slider, name, subtitle,
 * labels, discount and the selection toggle) that peeks out of the bottom sheet, then the text,
 * the stores map and the terms. Set coupon, stores and shops, then call reloadData().
 */
class GJCouponDetailsLayout : GJLayout, GJPeekHeightEmitter {

    constructor(context: Context) : super(context) { createView() }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { createView() }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { createView() }

    var coupon: GJSelectableCoupon? = null
    var stores: Map<Int, Collection<GJStore>>? = null
    var shops: Map<Int, GJShop> = emptyMap()
    /**
     * Receives the coupon held at the moment the toggle view is tapped, which may be null.
     */
    var onCouponItemToggle: ((GJCoupon?) -> Unit)? = null
    var onStateChanged: ((from: Int, to: Int) -> Unit)? = null

    /**
     * No backing field: reads and writes go to storesMapLayout, which createView sets in every
     * constructor.
     */
    var lifecycleOwner: LifecycleOwner?
        get() = storesMapLayout.lifecycleOwner
        set(value) { storesMapLayout.lifecycleOwner = value }

    lateinit var storesMapLayout: GJStoresMapLayout

    private lateinit var scrollView: NestedScrollView
    private lateinit var headerView: View
    private lateinit var couponImageView: ImageView
    private lateinit var sliderView: SliderView
    private lateinit var titleTextView: TextView
    private lateinit var subtitleTextView: TextView
    private lateinit var topLeftLabelLayout: GJCouponLabelLayout
    private lateinit var topRightLabelLayout: GJCouponLabelLayout
    private lateinit var expireDateLayout: GJCouponExpireDateLayout
    private lateinit var toggleView: View
    private lateinit var discountValueTextView: TextView
    private lateinit var textTextView: TextView
    private lateinit var termsAndConditionsTextView: TextView
    private lateinit var markwon: Markwon
    private lateinit var sliderAdapter: SliderAdapter
    /**
     * Property initializers run before each secondary constructor's body, so scope exists when
     * createView's reloadData launches the first map job.
     */
    private val scope = MainScope()
    private var storesMapJob: Job? = null
    /**
     * Set by reloadData on a coupon change and reset only inside a map job after the clear, so a
     * job cancelled before it clears leaves the request pending.
     */
    private var storesMapNeedsClear = false

    /**
     * The header is what the collapsed bottom sheet shows.
     */
    override val peekHeight: Int
        get() = headerView.height

    val needToResetTheScrollY: Boolean
        get() = scrollView.needToResetTheScrollY

    private fun createView() {
        View.inflate(context, R.layout.gj_layout_coupon_details, this)
        collectUIObjects()

        markwon = Markwon.create(context)
        sliderAdapter = SliderAdapter(context)
        // sliderView is set only by collectUIObjects, so that call must stay before this one.
        sliderView.setSliderAdapter(sliderAdapter)

        // The top-left label's style is set once here; reloadData only changes its coupon.
        topLeftLabelLayout.style = GJCouponLabelLayout.GJCouponLabelLayoutStyle.EXPIRATION
        toggleView.setOnClickListener { onCouponItemToggle?.invoke(coupon) }

        // Runs with coupon null, so a fresh layout starts with empty texts and already launches a
        // map job.
        reloadData()
    }

    private fun collectUIObjects() {
        scrollView = findViewById(R.id.scroll_view)
        headerView = findViewById(R.id.view_coupon_details_header)
        couponImageView = findViewById(R.id.image_view_coupon)
        sliderView = findViewById(R.id.slider_view)
        titleTextView = findViewById(R.id.text_view_title)
        subtitleTextView = findViewById(R.id.text_view_subtitle)
        topLeftLabelLayout = findViewById(R.id.gj_layout_coupon_top_left_label)
        topRightLabelLayout = findViewById(R.id.gj_layout_coupon_top_right_label)
        expireDateLayout = findViewById(R.id.gj_layout_coupon_expire_date)
        toggleView = findViewById(R.id.view_bottom_container)
        discountValueTextView = findViewById(R.id.text_view_coupon_discount)
        textTextView = findViewById(R.id.text_view_text)
        termsAndConditionsTextView = findViewById(R.id.text_view_terms_and_conditions)
        storesMapLayout = findViewById(R.id.gj_layout_stores_map)
    }

    override fun reloadData() {
        super.reloadData()
        val coupon = coupon

        titleTextView.text = coupon?.name ?: ""
        subtitleTextView.text = coupon?.subtitle ?: ""
        markwon.setMarkdown(textTextView, coupon?.text ?: "")
        // termsAndConditionLabel is a string resource id, resolved through the context.
        termsAndConditionsTextView.text = coupon?.let { context.getString(it.termsAndConditionLabel) } ?: ""

        topLeftLabelLayout.coupon = coupon
        topLeftLabelLayout.reloadData()
        topRightLabelLayout.coupon = coupon
        topRightLabelLayout.reloadData()
        expireDateLayout.coupon = coupon
        expireDateLayout.reloadData()

        // The selected state reads as in the coupons grid: white on green when in the cart.
        discountValueTextView.text = coupon?.discountValue?.negation?.displayableString ?: ""
        // isSelected == true treats a null coupon like an unselected one.
        discountValueTextView.setTextColor(GJColors.getOrRandom(if (coupon?.isSelected == true) R.color.white else R.color.default_blue))
        toggleView.setBackgroundColor(GJColors.getOrRandom(if (coupon?.isSelected == true) R.color.default_green else R.color.default_lighter_background))

        // Media content, when the coupon has any, takes the place of the coupon image.
        val mediaContent = coupon?.mediaContentUrls.orEmpty()
        sliderView.setGoneWhen { mediaContent.isEmpty() }
        couponImageView.setGoneWhen { mediaContent.isNotEmpty() }
        // With no media the slider adapter is released and the image loads asynchronously through
        // the shared image loader; otherwise only the slider's items are renewed and the image
        // view is hidden.
        if (mediaContent.isEmpty()) {
            sliderAdapter.deallocView()
            GJNetwork.defaultImageLoader.enqueue(
                ImageRequest.Builder(couponImageView.context)
                    .data(coupon?.imageUrl)
                    .target(couponImageView)
                    .build()
            )
        } else {
            sliderAdapter.renewItems(mediaContent)
        }

        // The map is cleared when another coupon comes in, so no pin of the previous one stays.
        val isAnotherCoupon = storesMapLayout.coupon?.joinedId != coupon?.joinedId
        storesMapLayout.coupon = coupon
        storesMapLayout.stores = stores ?: emptyMap()
        if (isAnotherCoupon) storesMapNeedsClear = true
        launchStoresMapReload()
    }

    private fun launchStoresMapReload() {
        // Only the latest reload writes the map: with three reloads in quick succession, the first
        // two jobs are cancelled if still pending or suspended, and the third sets shops and
        // reloads the map.
        storesMapJob?.cancel()
        storesMapJob = scope.launch {
            // The map's pins are the shops' pins; the callers that set no shops get the stored ones.
            storesMapLayout.shops = shops.ifEmpty { GJShop.suspendableAll().associateBy { it.id } }
            if (storesMapNeedsClear) storesMapLayout.clear()
            // Reset only after the clear, so a job cancelled while loading shops leaves the flag
            // set for the next job.
            storesMapNeedsClear = false
            storesMapLayout.reloadData()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A job that finished normally is not cancelled, so reattaching after a completed load
        // does not reload the map.
        if (storesMapJob?.isCancelled == true) launchStoresMapReload()
    }

    override fun onDetachedFromWindow() {
        // Cancelled so that a pending map reload does not run while detached; onAttachedToWindow
        // relaunches it.
        storesMapJob?.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Brings the map's camera to the user's location and the closest store offering the coupon.
     */
    fun reloadDataOnMapUI() {
        // Runs in a new MainScope rather than scope, so onDetachedFromWindow does not cancel it;
        // the location is fetched before the camera is computed.
        MainScope().launch {
            storesMapLayout.updateCurrentLocationAndGet()
            storesMapLayout.calculateCameraUpdateToClosestStoreIfExists()
        }
    }

    fun scrollToTop() {
        scrollView.scrollTo(0, 0)
    }

    fun onLowMemory() {
        storesMapLayout.onLowMemory()
    }
}
