/*
 * Base activity for screens with a bottom navigation bar. It keeps the screen's own menu item
 * selected, sends taps to subclass callbacks and shows a badge counting reopened receipts on the
 * cashback item. onCreate binds the bar from navigationViewIdRes, installs the listeners,
 * registers the receipt listener and runs it once. Tapping another item sets
 * isSwitchingToAnActivity, which onPause reads to apply the transition and restore the selection
 * later.
 */
package com.fenraria.common.activities

import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.fenraria.common.DynamicFeatures
import com.fenraria.common.R
import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.models.receipts.Status
import com.fenraria.common.models.receipts.suspendableAllSequence
import com.fenraria.common.utils.GJColors
import com.fenraria.common.utils.GJMoneyRelatedImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class GJBottomNavigationBaseActivity : GJBaseActivity() {
    /**
     * Lazy, so the availability check runs once, on its first use in onCreate, when the activity
     * can serve as the context.
     */
    private val isReceiptsDynamicFeatureAvailable by lazy {
        DynamicFeatures.InstalledOnlyApp.Activities.Receipts.isAvailable(this)
    }

    /**
     * Runs on mainScope and counts receipts whose status is Reopened; with zero such receipts the
     * badge is hidden.
     */
    private val onReceiptsUpdate: () -> Unit = {
        mainScope.launch {
            val receiptsReopened =
                GJReceipt.suspendableAllSequence().filter { it.status == Status.Reopened }
            getOrCreateBadgeWithDefaultUISettingsOnMenuItemWith(R.id.menu_item_cashback).apply {
                number = receiptsReopened.count()
                isVisible = receiptsReopened.count() > 0
                // Replaces the default green background that the badge helper sets.
                backgroundColor = GJColors.getOrRandom(R.color.default_red)
            }
        }
    }
    abstract fun onOtherMenuItemSelected(menuItem: MenuItem)
    abstract fun onSameMenuItemSelected()

    abstract val navigationViewIdRes: Int

    abstract val navigationMenuItemId: Int

    lateinit var navigationView: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        navigationView = findViewById(navigationViewIdRes)
        // Set before the listeners below are attached, so this first selection does not reach
        // either callback.
        navigationView.selectedItemId = navigationMenuItemId

        // Tapping the already selected item again ends up here.
        navigationView.setOnNavigationItemReselectedListener { item ->
            when (item.itemId) {
                navigationMenuItemId -> onSameMenuItemSelected()
                else -> onOtherMenuItemSelected(item)
            }
        }

        // Returning true lets the bar mark the tapped item as selected; the flag tells onPause
        // that another activity is being opened.
        navigationView.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                navigationMenuItemId -> onSameMenuItemSelected()
                else -> {
                    isSwitchingToAnActivity = true
                    onOtherMenuItemSelected(item)
                }
            }
            true
        }

        navigationView.menu.findItem(R.id.menu_item_cashback)?.isVisible =
            isReceiptsDynamicFeatureAvailable

        navigationView.menu.findItem(R.id.menu_item_cashback)
            ?.setIcon(GJMoneyRelatedImage.resourceId("in_active_icon_savings", this))

        GJReceipt.eventsDispatcher.register(onReceiptsUpdate)
        onReceiptsUpdate.invoke()
    }

    override fun onResume() {
        super.onResume()
        // Restores the highlight to this screen's item when it becomes visible again.
        resetSelectedItemId()
    }

    override fun onPause() {
        super.onPause()

        if (isSwitchingToAnActivity) {
            this.overridePendingTransitionWithDefault()
            // After 1000 ms the flag is cleared and this screen's item is selected again, so
            // coming back does not show the other item highlighted.
            navigationView.postDelayed({
                isSwitchingToAnActivity = false
                resetSelectedItemId()
            }, 1000)
        }
    }

    private fun resetSelectedItemId() {
        navigationView.selectedItemId = navigationMenuItemId
    }

    private var isSwitchingToAnActivity = false

    /**
     * The last fragment in the manager's list counts as the top one.
     */
    private val topFragment: Fragment? get() = supportFragmentManager.fragments.lastOrNull() as? Fragment

    // Any key closes the top fragment; without a fragment the back key is swallowed.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (val fragment = topFragment) {
            null -> {
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        true
                    }
                    else -> {
                        super.onKeyDown(keyCode, event)
                    }
                }
            }
            else -> {
                // Removes the fragment at once, even after the state has been saved.
                supportFragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss()
                true
            }
        }
    }

    /**
     * Finishes the activity after the delay in milliseconds, 200 by default, without blocking the
     * main thread.
     */
    fun finishAfter(animationDurationShort: Long = 200) {
        mainScope.launch {
            delay(animationDurationShort)
            finish()
        }
    }

    override fun finish() {
        super.finish()
        // The listener registered in onCreate is removed here, when the activity finishes, and in onDestroy.
        GJReceipt.eventsDispatcher.unregister(onReceiptsUpdate)
    }

    override fun onDestroy() {
        GJReceipt.eventsDispatcher.unregister(onReceiptsUpdate)
        super.onDestroy()
    }

    fun finishAfterDefaultDelay() {
        finishAfter()
    }

    /**
     * Returns the item's badge with a green background and gray text applied; callers can override
     * these afterwards.
     */
    fun getOrCreateBadgeWithDefaultUISettingsOnMenuItemWith(menuItemCart: Int): BadgeDrawable {
        return navigationView.getOrCreateBadge(menuItemCart).apply {
            backgroundColor = GJColors.getOrRandom(R.color.default_green)
            badgeTextColor = GJColors.getOrRandom(R.color.default_gray)
        }
    }
}
