/*
 * Hosts a Material bottom sheet holding a store-details grid, a cart-access bar and a tappable
 * handle, and exposes show, hide, expand and fold over one BottomSheetBehavior. Construction
 * inflates the layout, looks up the child views, attaches the behavior in the hidden state and
 * wires tap handlers. Each behavior state change posts a reloadData that refreshes the cart bar
 * and peek height, then posts the previous and new states to onStateChanged. Sliding drives the
 * shadow's alpha and reports the offset through onScrollWithPercentage.
 */
package com.fenraria.common.activities

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.fenraria.common.R
import com.fenraria.common.activities.nearme.GJStoreDetailsLayout
import com.fenraria.common.components.GJExpandable
import com.fenraria.common.components.GJFoldable
import com.fenraria.common.components.GJHiddable
import com.fenraria.common.components.GJLayout
import com.fenraria.common.components.GJOnBackPressedAware
import com.fenraria.common.components.marginTop
import com.fenraria.common.layouts.GJCartAccessLayout
import com.fenraria.common.layouts.GJPeekHeightEmitter

class GJGridBottomSheetLayout : GJLayout, GJPeekHeightEmitter, GJOnBackPressedAware, GJHiddable, GJExpandable, GJFoldable {
    lateinit var storeDetailLayout : GJStoreDetailsLayout
        private set

    private lateinit var cartAccessLayout : GJCartAccessLayout
    private lateinit var bottomSheetView: View
    private lateinit var bottomSheetShadowView: View
    private lateinit var handleContainerView : View

    var selectedCouponsSize: Int = 0

    /**
     * State history seeded with the collapsed state, so the first callback already has a previous
     * state to report.
     */
    private val lastStates : MutableList<Int> = GJMutableListWithFixedSize(firstItem = firstBottomSheetBehaviorState, fixedSize = firstBottomSheetBehaviorState)
    /**
     * Only while settling, dragging or expanded does onSlide give the shadow a nonzero alpha.
     */
    private val statesWithShadow : Collection<Int> = setOf(BottomSheetBehavior.STATE_SETTLING, BottomSheetBehavior.STATE_DRAGGING, BottomSheetBehavior.STATE_EXPANDED)

    var onScrollWithPercentage : ((Float) -> Unit)? = null
    var onTapOnHandleContainer : (()->Unit)? = null
    var onTapOnCartAccessLayout : (()->Unit)? = null
    var onStateChanged : ((Int, Int) -> Unit)? = null

    private var bottomSheetBehavior : BottomSheetBehavior<View>? = null

    override val peekHeight : Int
        get() = handleContainerView.marginTop / 2 + handleContainerView.height + 1000

    constructor(context: Context) : super(context) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        createView()
    }

    val handleContainerViewHeight: Int get() = handleContainerView.height / 2

    private val isCartAccessVisible : Boolean get() = cartAccessLayout.size > 0
    private val isShadowEnable : Boolean get() {
        return statesWithShadow.contains(bottomSheetBehavior?.state)
    }

    private fun createView(){
        // Views must be inflated and collected before setupBottomSheetBehavior, which reads
        // bottomSheetView.
        inflate(context, R.layout.gj_layout_grid_bottom_sheet, this)
        collectUIObjects()
        setupBottomSheetBehavior()
        cartAccessLayout.onTap = {
            onTapOnCartAccessLayout?.invoke()
        }
        handleContainerView.setOnClickListener {
            if(isExpanded){
                // If the sheet is expanded, the tap hides it after 150 ms; otherwise it expands at
                // once.
                postDelayed({ hide() }, 150)
            }else{
                expand()
            }
            onTapOnHandleContainer?.invoke()
        }
    }


    private fun setupBottomSheetBehavior(){
        // BottomSheetBehavior.from throws when the view's layout params carry no
        // BottomSheetBehavior, and runCatching turns that into null, so every later state call
        // becomes a no-op.
        bottomSheetBehavior = kotlin.runCatching { BottomSheetBehavior.from(bottomSheetView) }.getOrNull()
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheetBehavior?.setBottomSheetCallback(bottomSheetBehaviorCallback)
        bottomSheetView.visibility = VISIBLE
    }

    private fun collectUIObjects(){
        handleContainerView = findViewById(R.id.view_handle_container)
        cartAccessLayout = findViewById(R.id.gj_layout_cart_access)
        bottomSheetView = findViewById(R.id.view_bottom_sheet)
        storeDetailLayout = findViewById(R.id.gj_layout_coupons_grid)
        bottomSheetShadowView = findViewById(R.id.view_coupon_details_shadow)
    }

    override fun reloadData(){
        super.reloadData()
        // The cart bar's size comes from selectedCouponsSize, so zero selected coupons hides the
        // bar below.
        cartAccessLayout.size = selectedCouponsSize
        cartAccessLayout.reloadData()
        bottomSheetBehavior?.peekHeight = peekHeight
        cartAccessLayout.visibility = if(isCartAccessVisible) VISIBLE else GONE
    }

    override fun onBackPressed(): Boolean {
        // The first branch catches every state except hidden, so this returns true after hiding
        // whenever the sheet is visible and false only when it is already hidden.
        return when {
            isShown -> {
                hide()
                true
            }
            bottomSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED -> {
                hide()
                true
            }
            bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED -> {
                hide()
                true
            }
            else -> false
        }
    }

    /**
     * With no behavior attached, this reports the sheet as shown.
     */
    override fun isShown(): Boolean = !(bottomSheetBehavior != null && bottomSheetBehavior?.state == BottomSheetBehavior.STATE_HIDDEN)

    override fun show() {
        resetScrollIfNeededThen {
            bottomSheetBehavior?.state = firstBottomSheetBehaviorState
        }
    }

    override fun hide() {
        resetScrollIfNeededThen {
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    private fun resetScrollIfNeededThen(onDone : (()->Unit)?){
        onDone?.invoke()
    }

    override val isExpanded: Boolean get() = bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED

    override fun expand() {
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override val isFold: Boolean get() = bottomSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED

    /**
     * Folding means going to the initial collapsed state, which is what isFold checks.
     */
    override fun fold() = show()

    private val bottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            post { reloadData() }
            // The previous state is read before the new one is recorded; collapsed to expanded is
            // reported as (COLLAPSED, EXPANDED).
            val previousState = lastStates.last()
            // Both posts run after the callback returns, with reloadData queued first.
            post { onStateChanged?.invoke(previousState, newState) }
            lastStates.add(newState)
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            bottomSheetShadowView.alpha = when (isShadowEnable) {
                true -> slideOffset.toAlphaValue
                false -> 0F
            }
            onScrollWithPercentage?.invoke(slideOffset)
        }
    }

    companion object{
        const val firstBottomSheetBehaviorState = BottomSheetBehavior.STATE_COLLAPSED
    }
}
