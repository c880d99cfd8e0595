/*
 * Lists coupon preferences as selectable chips and lets the user toggle them, writing each change
 * through GJUpdateCouponPreferencesUseCase. The view model holds the current list: wire pushes
 * each new value into the adapter, and the activity reads viewModel.selectableCouponPreferences
 * whenever it builds an update or a tracking event. A load runs once at creation and again on each
 * swipe-to-refresh, with the spinner shown while it runs. The save item tracks the selection,
 * resubmits the current list and closes the screen, while the home item closes without saving.
 */
package com.fenraria.profile_feature.activities.couponPreferences

import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.couponPreferences.GJSelectableCouponPreference
import com.fenraria.common.models.couponPreferences.sorted
import com.fenraria.common.models.couponPreferences.useCases.GJUpdateCouponPreferencesUseCase
import com.fenraria.common.models.couponPreferences.useCases.LoadCouponPreferencesUseCase
import com.fenraria.common.tracking.GJEventsManager
import com.fenraria.profile_feature.R
import com.fenraria.profile_feature.activities.couponPreferences.adapters.GJCouponPreferencesAdapter
import kotlinx.coroutines.launch

class GJCouponPreferencesActivity : GJBaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private lateinit var viewModel: ViewModel

    override val layoutId: Int? get() = R.layout.activity_coupon_preferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        collectUIObjects()

        setupToolbar()

        setupRecyclerView()

        // Assigned before wire and before any tap can reach saveSelectedTaskRequested, which reads
        // this lateinit field.
        viewModel = ViewModelProvider(this).get(ViewModel::class.java)

        swipeRefreshLayout.setOnRefreshListener { onRefreshRequested() }

        viewModel.wire(this) { couponPreferences ->
            adapter.selectableCouponPreferences = couponPreferences
            adapter.reloadData()
        }

        reloadData()

        onRefreshRequested()
    }

    private fun setupRecyclerView() {
        recyclerView.adapter = adapter
        recyclerView.layoutManager = ChipsLayoutManager.newBuilder(this)
            .setChildGravity(Gravity.TOP)
            .setScrollingEnabled(true)
            .setGravityResolver { Gravity.CENTER }
            .setOrientation(1)
            .setRowStrategy(6)
            .withLastRow(true)
            .build()

        // Each chip tap submits an update at once, so changes are sent per tap and not only on
        // save.
        adapter.onTapOnCouponPreference = { couponPreference ->
            saveSelectedTaskRequested(couponPreference)
        }
    }

    private fun onRefreshRequested() {
        // The refreshing flag is set before the load and cleared after execute returns. This
        // happens whether the load was started by the swipe gesture or by the initial call in
        // onCreate.
        mainScope.launch {

            swipeRefreshLayout.isRefreshing = true
            val loadCouponPreferencesUseCase = LoadCouponPreferencesUseCase()
            loadCouponPreferencesUseCase.execute(this@GJCouponPreferencesActivity)
            swipeRefreshLayout.isRefreshing = false
        }
    }

    private fun collectUIObjects() {

        recyclerView = findViewById(R.id.recycler_view)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
    }

    private fun setupToolbar() {
        val nav = getString(R.string.coupon_preferences)
        setToolbarTitle(nav)

        this.supportActionBar?.setHomeAsUpIndicator(com.fenraria.greenjinncoupons.R.drawable.close_green)
    }

    /**
     * Initialized during construction, so it already exists when onCreate binds it to the recycler
     * view and uses it in the view model callback.
     */
    private val adapter = GJCouponPreferencesAdapter()

    /**
     * A null argument resubmits the current sorted list unchanged; otherwise the named preference
     * is toggled. If the passed item reports isSelected while exactly three items in the list are
     * selected, a toast is shown and nothing is submitted.
     */
    private fun saveSelectedTaskRequested(preTogglingCouponPreference: GJSelectableCouponPreference? = null) {

        var couponPreferences = (viewModel.selectableCouponPreferences.value ?: emptyList()).sorted

        val togglingCouponPreference = preTogglingCouponPreference
        if (togglingCouponPreference == null)  {
            GJUpdateCouponPreferencesUseCase(couponPreferences).executeAsync()
            return
        }

        if (togglingCouponPreference.isSelected) {
            val numPreSelected: Int = couponPreferences.count { couponPreference ->
                couponPreference.isSelected
            }
            if (numPreSelected == 3) {
                Toast.makeText(this, R.string.coupon_preferences_subtitle, Toast.LENGTH_SHORT).show()
                return
            }
        }

        // Toggle the tapped preference, keep the others as they are
        couponPreferences = couponPreferences.map {
            // Matching is by name. With A selected and B not, tapping B yields A unchanged and B's
            // toggled instance.
            if (it.name == togglingCouponPreference.name) it.toToggledInstance else it
        }

        GJUpdateCouponPreferencesUseCase(couponPreferences).executeAsync()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_save -> {

                trackSaveAction()

                // The update is started from the current list and the screen is finished in the
                // same handler, with no wait in between.
                saveSelectedTaskRequested()
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun trackSaveAction() {

        // Produces a fixed flag plus one key per preference. For example, Food selected and Travel
        // not gives Preferences changed=Yes, Food=Yes, Travel=No.
        val map = GJMap.withKeyValue("Preferences changed", "Yes")
        (viewModel.selectableCouponPreferences.value ?: emptyList()).forEach {
            map.add(it.name, if (it.isSelected) "Yes" else "No")
        }
        GJEventsManager.track("Coupon Preferences", map)
    }
}
