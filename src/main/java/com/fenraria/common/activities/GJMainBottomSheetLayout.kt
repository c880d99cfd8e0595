/*
 * Wraps a Material bottom sheet that holds a coupon details panel, a cart access bar and a
 * tappable handle, and offers show, hide, expand and fold on top of the behaviour's states.
 * Construction inflates the layout, looks up the child views and attaches a BottomSheetBehavior
 * that starts hidden. Each state change posts a refresh of the cart count and peek height. It then
 * reports the previous and new state, taken from a short history of states, to the owner and to
 * the coupon details panel. Sliding fades a shadow view, but only in the states that allow it.
 */
package com.fenraria.common.activities

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.fenraria.common.R
import com.fenraria.common.components.GJExpandable
import com.fenraria.common.components.GJFoldable
import com.fenraria.common.components.GJHiddable
import com.fenraria.common.components.GJLayout
import com.fenraria.common.components.GJOnBackPressedAware
import com.fenraria.common.components.marginTop
import com.fenraria.common.layouts.GJCartAccessLayout
import com.fenraria.common.layouts.GJCouponDetailsLayout
import com.fenraria.common.layouts.GJPeekHeightEmitter

class GJMainBottomSheetLayout: GJLayout, GJPeekHeightEmitter, GJOnBackPressedAware, GJHiddable, GJExpandable, GJFoldable {
    // region Properties
    lateinit var couponDetailsLayout: GJCouponDetailsLayout
    var onTapOnHandleContainer: (() -> Unit)?             = null
    var onTapOnCartAccessLayout: (() -> Unit)?            = null
    /**
     * Receives the state before and after each transition, both as BottomSheetBehavior state
     * constants.
     */
    var onStateChanged: ((from: Int, to: Int) -> Unit)?   = null
    /**
     * Gets the raw slide offset, which the behaviour reports below zero between hidden and
     * collapsed and from zero to one between collapsed and expanded.
     */
    var onScrollWithPercentage: ((percentage: Float) -> Unit)? = null

    /**
     * Only reaches the cart bar on the next reloadData call.
     */
    var selectedCouponsSize: Int = 0

    val handleContainerViewHeight: Int
        get() = (handleContainerView.height / 2)

    /**
     * Example: a top margin of 16, a handle height of 40 and a coupon peek of 100 give 8 + 40 +
     * 100 = 148 pixels.
     */
    override val peekHeight: Int
        get() = handleContainerView.marginTop / 2 + handleContainerView.height + couponDetailsLayout.peekHeight

    private val isCartAccessVisible: Boolean
        get() = cartAccessLayout.size > 0

    /**
     * False when no behaviour is attached, since a null state is not in the set.
     */
    private val isShadowEnable: Boolean
        get() = statesWithShadow.contains(bottomSheetBehavior?.state)

    private lateinit var bottomSheetShadowView: View
    private lateinit var handleContainerView: View
    private lateinit var cartAccessLayout: GJCartAccessLayout
    private lateinit var bottomSheetView: View

    /**
     * Seeded with the collapsed state so last() has a value on the first transition; it keeps at
     * most the four latest states.
     */
    private val lastStates = GJMutableListWithFixedSize(fixedSize = 4, firstItem = BottomSheetBehavior.STATE_COLLAPSED)

    private val statesWithShadow = setOf(
        BottomSheetBehavior.STATE_SETTLING,
        BottomSheetBehavior.STATE_DRAGGING,
        BottomSheetBehavior.STATE_EXPANDED
    )
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private val bottomSheetBehaviorCallback: BottomSheetBehavior.BottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            post { reloadData() }
            // Read before the new state is added, so the posted callbacks still get the state this
            // transition came from, even though the list changes before they run.
            val previousState = lastStates.last()
            post {
                onStateChanged?.invoke(previousState, newState)
                couponDetailsLayout.onStateChanged?.invoke(previousState, newState)
            }
            lastStates.add(newState)
        }
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // The clamped offset drives the alpha; outside the shadow states the shadow stays
            // fully transparent.
            bottomSheetShadowView.alpha = if (isShadowEnable) slideOffset.toAlphaValue else 0.0f
            onScrollWithPercentage?.invoke(slideOffset)
        }

    }
    // endregion

    companion object {
        const val firstBottomSheetBehaviorState = BottomSheetBehavior.STATE_COLLAPSED
    }


    constructor(context: Context) : super(context) { createView() }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { createView() }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { createView() }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) { createView() }

    private fun createView() {
        // Order matters: views must be inflated before lookup, and bottomSheetView must be found
        // before the behaviour is created from it.
        FrameLayout.inflate(context, R.layout.gj_layout_main_bottom_sheet, this)
        collectUIObjects()
        setupBottomSheetBehavior()

        cartAccessLayout.onTap = { onTapOnCartAccessLayout?.invoke() }
        handleContainerView.setOnClickListener {
            if (isExpanded) {
                // When expanded, a tap hides the sheet after 150 ms; in any other state it expands
                // at once.
                postDelayed({ hide() }, 150)
            } else {
                expand()
            }
            onTapOnHandleContainer?.invoke()
        }
    }

    private fun setupBottomSheetBehavior() {
        // BottomSheetBehavior.from throws when the view's layout params carry no such behaviour,
        // so the failure becomes null and every later state read or write through it is skipped.
        bottomSheetBehavior = kotlin.runCatching { BottomSheetBehavior.from(bottomSheetView) }.getOrNull()
        // Starts hidden, so the sheet only comes into view through show() or expand().
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN

        bottomSheetBehavior?.setBottomSheetCallback(bottomSheetBehaviorCallback)

        bottomSheetView.visibility = View.VISIBLE
    }

    private fun collectUIObjects() {
        handleContainerView = findViewById(R.id.view_handle_container)
        cartAccessLayout = findViewById(R.id.gj_layout_cart_access)
        bottomSheetView = findViewById(R.id.view_bottom_sheet)
        couponDetailsLayout = findViewById(R.id.gj_layout_coupon_details)
        bottomSheetShadowView = findViewById(R.id.view_coupon_details_shadow)
    }

    override fun reloadData() {
        super.reloadData()

        // The count is copied first so the visibility check below uses the current selection; the
        // bar is gone when the count is zero or less.
        cartAccessLayout.size = selectedCouponsSize
        cartAccessLayout.reloadData()

        // Recomputed on every reload because peekHeight reads the current heights of the handle
        // and coupon panel.
        bottomSheetBehavior?.peekHeight = peekHeight
        cartAccessLayout.visibility = if (isCartAccessVisible) View.VISIBLE else View.GONE
    }

    override fun onBackPressed(): Boolean {
        return when {
            // Consumes the press by hiding whenever the sheet is not hidden; otherwise returns
            // false so the host handles it.
            isShown() -> { hide(); true }
            bottomSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED -> { hide(); true }
            bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED -> { hide(); true }
            else -> false
        }
    }

    override fun isShown(): Boolean {
        // Also true when no behaviour is attached, because null differs from STATE_HIDDEN.
        return bottomSheetBehavior?.state != BottomSheetBehavior.STATE_HIDDEN
    }

    override fun show() {
        resetScrollIfNeededThen {
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    override fun hide() {
        resetScrollIfNeededThen {
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * Always changes state asynchronously: after 150 ms when the coupon panel first has to scroll
     * back to the top, so the scroll can settle, otherwise on the next pass of the message loop.
     */
    private fun resetScrollIfNeededThen(onDone: ()-> Unit) {
        val runnable = Runnable { onDone() }
        if (couponDetailsLayout.needToResetTheScrollY) {
            this@GJMainBottomSheetLayout.scrollTo(0, 0)
            couponDetailsLayout.scrollToTop()
            postDelayed(runnable, 150)
            return
        }
        post(runnable)
    }

    override val isExpanded: Boolean get() {
        return bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED
    }


    override fun expand() {
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Folded means collapsed; fold() gets there through show(), so it also waits for any scroll
     * reset.
     */
    override val isFold: Boolean get() {
        return bottomSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED
    }

    override fun fold() {
        show()
    }
}
