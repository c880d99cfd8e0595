/*
 * Shows a coupon's stores on a map. Creation wires up the map layout, then a coroutine loads the
 * coupon, all stores and all shops and passes them to the layout through reloadData. Once the map
 * is ready, the fine-location permission is checked or requested, and a grant repeats the check so
 * the current location is fetched. A new intent replaces the old one and repeats the load.
 */
package com.fenraria.common.activities.storesMap

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.fenraria.common.R
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.components.GJStoresMapLayout
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.toCouponJoinedIdOrNull
import com.fenraria.common.models.coupons.suspendableCouponFor
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.models.shops.suspendableAll
import com.fenraria.common.models.stores.GJStore
import com.fenraria.common.models.stores.suspendableAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.Random

class GJStoresMapActivity : GJBaseActivity() {

    companion object {
        /**
         * Extras key for the coupon's joined id; when parsing yields null, no coupon is fetched
         * and coupon is set to null.
         */
        const val kJoinedId = "kJoinedId"
    }

    private lateinit var storesMapLayout: GJStoresMapLayout

    private var coupon: GJCoupon? = null

    private var stores = mapOf<Int, Collection<GJStore>>()

    /**
     * Shops keyed by id through associateBy, so if two shops share an id the later one wins.
     */
    private var shops = mapOf<Int, GJShop>()

    // REQUESTS
    private val locationPermissionRequestCode = Random().nextInt(9999)

    override val layoutId: Int? get() = R.layout.activity_stores_map

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setToolbarTitle("Coupon Details")

        storesMapLayout = findViewById(R.id.gj_layout_stores_map)
        storesMapLayout.lifecycleOwner = this
        storesMapLayout.onCreate(savedInstanceState)
        // The permission check waits for the map, so location is only requested once there is a
        // map to show it on.
        storesMapLayout.onMapReady = {
            handlePermissions()
        }

        collectDataFromIntent()
    }

    private fun collectDataFromIntent() =
        extrasMap.let { extras ->
            mainScope.launch {
                // Each load overwrites coupon, stores and shops, so a new intent replaces earlier
                // data rather than merging with it.
                coupon =
                    extras.getString(kJoinedId).toCouponJoinedIdOrNull?.let { GJCoupon.suspendableCouponFor(it) }
                stores = GJStore.suspendableAll()
                shops = GJShop.suspendableAll().associateBy { it.id }

                reloadData()
            }
        }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Stores the new intent first so the reload below reads its extras, not the old ones.
        setIntent(intent)
        collectDataFromIntent()
    }

    private fun handlePermissions() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            MainScope().launch {
                storesMapLayout.updateCurrentLocationAndGet()
            }
            return
        }
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            locationPermissionRequestCode
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull treats an empty result array as not granted.
        if (requestCode == locationPermissionRequestCode &&
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is now held, so this call takes the granted branch and fetches the
            // location.
            handlePermissions()
        }
    }

    override fun reloadData() {
        super.reloadData()
        CoroutineScope(Dispatchers.Main.immediate).launch {
            // Worked out before the layout's coupon is replaced: same non-null coupon keeps the
            // map's content, a changed or null coupon clears it.
            val shouldClear = coupon == null || storesMapLayout.coupon != coupon

            storesMapLayout.shops = shops
            storesMapLayout.coupon = coupon
            storesMapLayout.stores = stores

            if (shouldClear) {
                storesMapLayout.clear()
            }

            storesMapLayout.reloadData()

            // Runs after the reload, so the camera targets the stores just set.
            storesMapLayout.calculateCameraUpdateToClosestStoreIfExists()
        }
    }
}
