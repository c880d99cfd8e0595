package com.fenraria.receipts_feature.activities.receipts

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenraria.common.DynamicFeatures
import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBottomNavigationBaseActivity
import com.fenraria.common.activities.startOn
import com.fenraria.common.activities.withNoAnimationFlag
import com.fenraria.common.activities.nearme.GJNearMeActivity
import com.fenraria.common.models.common.GJMoneyAmount
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.lesserClaimMoneyValue
import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.tracking.GJEventsManager
import com.fenraria.common.useCase.pullToRefresh.GJReceiptsPullToRefreshUseCase
import com.fenraria.common.utils.GJSharedSettings
import com.fenraria.receipts_feature.R
import com.fenraria.receipts_feature.activities.receiptDetails.GJReceiptDetailsActivity
import com.fenraria.receipts_feature.components.GJReceiptHeaderView
import com.fenraria.receipts_feature.useCases.GJClaimUseCase
import java.util.Currency
import kotlinx.coroutines.delay

class GJReceiptsActivity : GJBottomNavigationBaseActivity() {

    private lateinit var viewModel: ViewModel

    private lateinit var emptyListView: View
    private lateinit var claimContainer: View

    private lateinit var claimButton: Button
    private lateinit var bottomClaim: TextView
    private lateinit var receiptsRecyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var hintView: View
    private lateinit var hintTextView: TextView
    private lateinit var hintButton: Button

    private lateinit var headerView: GJReceiptHeaderView

    private lateinit var linearLayoutManager: LinearLayoutManager

    private val receiptsAdapter : ReceiptsAdapter = ReceiptsAdapter()

    override val layoutId: Int? get() {
        return R.layout.activity_receipts
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        collectUIObjects()

        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        claimButton.setOnClickListener {
            val claimData = viewModel.claimData
            val activity = this
            GJClaimUseCase(claimData).executeAsync(activity) {
                if (!it) {
                    // claim did not succeed.
                    return@executeAsync
                }
                onNewDataRequested(afterClaimReason) }
            }

        setupHintTextView()
        setupSwipeRefreshLayout()
        setupRecyclerView()

        viewModel = ViewModelProvider(this).get(
            ViewModel::class.java
        )
        viewModel.wire(this, {
            reloadDataOnReceiptsRelatedUIObjects()
        }, {
            claimButton.isEnabled = it?.active ?: false
            reloadDataOnMoneyAmountsDisplayed()
        }, {
            reloadDataOnReceiptsRelatedUIObjects()
        }, {
            reloadDataOnMoneyAmountsDisplayed()
        }, {
            val count = viewModel.selectedCouponJoinedIds.size
            val badge = getOrCreateBadgeWithDefaultUISettingsOnMenuItemWith(com.fenraria.greenjinncoupons.R.id.menu_item_cart)
            badge.number = count
            badge.isVisible = count > 0
        }, {
            reloadDataOnMoneyAmountsDisplayed()
        })
        reloadData()
        onNewDataRequested("GJReceiptsActivity.onCreate()")
    }

    override fun onSameMenuItemSelected() {
        receiptsRecyclerView.scrollToPosition(0)
    }

    override fun onOtherMenuItemSelected(menuItem: MenuItem) {
        when (menuItem.itemId) {
            com.fenraria.greenjinncoupons.R.id.menu_item_cart -> DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.ReceiptsAwareCart().newIntentIfAvailable(this)?.withNoAnimationFlag()?.startOn(this)?.let { finishAfterDefaultDelay() }
            com.fenraria.greenjinncoupons.R.id.menu_item_home -> finish()
            com.fenraria.greenjinncoupons.R.id.menu_item_nearme -> this.showNearMeActivity()
        }
    }

    override val navigationViewIdRes: Int get() {
        return R.id.bottom_navigation_view
    }

    override val navigationMenuItemId: Int get() {
        return com.fenraria.greenjinncoupons.R.id.menu_item_cashback
    }


    private fun collectUIObjects() {
        emptyListView = findViewById(R.id.receipts_empty_view)
        claimContainer = findViewById(R.id.claim_container)
        claimButton = findViewById(R.id.receipts_claim)
        bottomClaim = findViewById(R.id.bottom_claim_value)
        receiptsRecyclerView = findViewById(R.id.receipts_list)
        swipeRefreshLayout = findViewById(R.id.receipts_swipe_refresh_layout)
        hintView = findViewById(R.id.cashback_hint)
        hintTextView = findViewById(R.id.text_view_hint)
        hintButton = findViewById(R.id.hint_button)
        headerView = findViewById(R.id.header_view)
    }

    override fun onResume() {
        super.onResume()
        reloadData()
    }

    // region OnNewDataRequested

    private fun onNewDataRequested(reason: String = "user_request") = withProgressIndicatorOnMainScope {
        GJReceiptsPullToRefreshUseCase(reason).execute(this@GJReceiptsActivity)
        if ((receiptsRecyclerView.adapter?.itemCount ?: 0) <= 0)
            return@withProgressIndicatorOnMainScope

        delay(200)
        receiptsRecyclerView.smoothScrollToPosition(0)
    }

    // endregion

    // region HintTextView Related

    private fun setupHintTextView() {
        if (!GJSharedSettings.shouldShowHintOnCashback())
            return

        val userInfo = GJEnvironment.userInfoDataSource.userInfoLiveData.value
        var minimum = userInfo?.preferredCurrency?.lesserClaimMoneyValue?.displayableString
        if (minimum == null) {
            val currency = Currency.getInstance(GJMoneyAmount.defaultCurrencyISO4217)
            minimum = currency.lesserClaimMoneyValue.displayableString
        }

        val string: String = getString(R.string.hint_cashback)
        hintTextView.text = string.replace("$$", minimum)

        hintButton.setOnClickListener {
            GJSharedSettings.hideHintOnCashback()
            hintView.animate()
                .setDuration(200)
                .translationX(hintTextView.width.toFloat())
                .setListener(object :
                    Animator.AnimatorListener {
                    override fun onAnimationRepeat(animator: Animator) {}
                    override fun onAnimationStart(animator: Animator) {}
                    override fun onAnimationEnd(animator: Animator) {
                        hintView.visibility = View.GONE
                    }
                    override fun onAnimationCancel(animator: Animator) {
                        hintView.visibility = View.GONE
                    }
                }).start()
        }

        hintView.visibility = View.VISIBLE
    }

    // endregion

    // region SwipeRefreshLayout

    private fun setupSwipeRefreshLayout() {
        swipeRefreshLayout.setOnRefreshListener {
            onNewDataRequested()
        }
    }

    // endregion

    // region RecyclerView

    private fun setupRecyclerView() {
        linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        receiptsRecyclerView.layoutManager = linearLayoutManager

        receiptsAdapter.onReceiptItemSelected = {
            trackReceiptDetailOpenedEvent(it)
            showReceiptDetailsActivity(it)
        }

        receiptsRecyclerView.adapter = receiptsAdapter
    }

    // endregion

    private fun showNearMeActivity() {
        Intent(this, GJNearMeActivity::class.java)
            .withNoAnimationFlag()
            .startOn(this)
    }

    override fun reloadData() {
        super.reloadData()
        reloadDataOnReceiptsRelatedUIObjects()
        reloadDataOnMoneyAmountsDisplayed()
    }

    private fun reloadDataOnMoneyAmountsDisplayed() {
        headerView.claimData = viewModel.claimData
        headerView.paidMoneyValue = viewModel.paidMoneyValue
        headerView.influencerStats = viewModel.influencerStats
        headerView.reloadData()
        bottomClaim.text = viewModel.claimData?.moneyValue?.displayableString
    }

    private fun reloadDataOnReceiptsRelatedUIObjects() {
        val receipts = viewModel.receipts
        if (receipts.isEmpty()) {
            emptyListView.visibility = View.VISIBLE
            receiptsRecyclerView.visibility = View.GONE
            claimContainer.visibility = View.GONE
        } else {
            receiptsRecyclerView.visibility = View.VISIBLE
            claimContainer.visibility = View.VISIBLE
            emptyListView.visibility = View.GONE
        }

        receiptsAdapter.reloadDataWith(receipts)
        reloadDataOnMoneyAmountsDisplayed()
    }

    private fun showReceiptDetailsActivity(receipt: GJReceipt?) = receipt?.let {
        val detailsActivityIntent = Intent(this, GJReceiptDetailsActivity::class.java)
            .putExtra("kReceiptId", it.localId)

        it.remoteId?.let { remoteId ->
            detailsActivityIntent.putExtra("kReceiptId", remoteId.value)
        }

        startActivity(detailsActivityIntent)
    }
    override fun showProgressIndicator() {
        hideProgressIndicator()
        swipeRefreshLayout.isRefreshing = true
    }

    override fun hideProgressIndicator() {
        progressDialogFragment?.dismissAllowingStateLoss()
        swipeRefreshLayout.isRefreshing = false
    }

    private fun trackReceiptDetailOpenedEvent(receipt: GJReceipt?) = receipt?.remoteId?.let { remoteId ->
        GJEventsManager.track(
            "Cashback",
            GJMap.withKeyValue("Viewed_submitted_receipt", remoteId.stringValue)
        )
    }

    companion object {
        const val kRatingPreferences = "RATING_PREFERENCES"
        const val kClaimsCounter = "claims_counter"
        const val kMessagePaymentTag = "message_payment"
        const val claimConfirmationDialogTag = "dialog_confirmClaim"
        const val afterClaimReason = "after_claim"
    }
}
