/*
 * Shows a coupon's stores, or injected stores, as pins on a map view, with a few bitmap and camera
 * helpers. The layout inflates its map at construction and starts the camera at a country default
 * location. It forwards lifecycle events from an attached owner to the map, and each resume
 * re-installs the map's settings and listeners. Every settled camera move calls reloadData, which
 * picks the stores to show and hands each one, with the visible bounds, to ShowMarkerCoroutine.
 * Added store ids are tracked in markers and pin images are cached in bitmapDescriptors. Set
 * coupon before stores, because the stores setter filters by the coupon only at assignment.
 */
package com.fenraria.common.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.WindowManager
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import kotlin.math.ln
import kotlin.math.roundToInt
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds
import com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.ktx.awaitMap
import com.fenraria.common.GJEnvironment
import com.fenraria.common.R
import com.fenraria.common.models.GJCountryCode
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.models.stores.GJStore
import com.fenraria.common.models.stores.closestStoreTo
import com.fenraria.common.models.defaultLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

val ONE_KM_IN_METERS = 1000

/**
 * Moves the camera at once, without animation.
 */
internal fun CameraUpdate.applyOn(googleMap: GoogleMap) {
    googleMap.moveCamera(this)
}

internal fun Bitmap.getDescriptor(): BitmapDescriptor {
    return BitmapDescriptorFactory.fromBitmap(this)
}

/**
 * Shrinks the bitmap to at most 40 dp wide and keeps its aspect ratio; narrower images keep their
 * size. With density 2.0 the limit is 80 px, so a 200×100 image becomes 80×40.
 */
fun Bitmap.scaledToPinBitmap(context: Context): Bitmap? {
    val aspectRatio = width.toFloat() / height.toFloat()
    var width = width
    var height = height
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val displayMetrics = DisplayMetrics()
    windowManager.defaultDisplay.getRealMetrics(displayMetrics)
    val pinWidth = 40.0f * displayMetrics.density
    if (width > pinWidth) {
        width = pinWidth.roundToInt()
        height = (width / aspectRatio).roundToInt()
    }
    return Bitmap.createScaledBitmap(this, width, height, false)
}

fun Drawable.getBitmap(): Bitmap? {
    if (this is BitmapDrawable) {
        return this.bitmap
    }

    // Any drawable other than a BitmapDrawable is rendered onto a new bitmap, sized by its bounds
    // or by its intrinsic size when the bounds are empty.
    val width = if (bounds.isEmpty) intrinsicWidth else bounds.width()
    val height = if (bounds.isEmpty) intrinsicHeight else bounds.height()
    // Sizes of zero or less, such as the -1 intrinsic size of a drawable that has none, become 1
    // so that createBitmap does not throw.
    val bitmap = Bitmap.createBitmap(if (width <= 0) 1 else width, if (height <= 0) 1 else height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // The drawable's bounds are overwritten to fill the canvas, so they stay changed after this
    // call.
    setBounds(0, 0, canvas.width, canvas.height)

    draw(canvas)
    return bitmap
}

/**
 * Each doubling of the radius lowers the zoom by one, anchored at zoom 16 for 500 m: radius 1000
 * gives 15, and radius 250 gives 17.
 */
val Circle.zoomLevel: Float get() {
    return (16.0f - ln(radius / 500) / ln(2.0)).toFloat()
}

class GJStoresMapLayout : GJLayout {

    constructor(context: Context) : super(context) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        createView()
    }

    /**
     * Runs from every constructor. lastLatLng must be set before reloadData, because clear() and
     * the camera setup read this lateinit value.
     */
    private fun createView() {
        View.inflate(context, R.layout.gj_layout_stores_map, this)
        mapView = findViewById(R.id.view_map)
        mapDescription = findViewById(R.id.map_description)

        // The country from the user info data is used first; otherwise it is computed from the
        // context.
        val countryCode = GJEnvironment.userInfoDataSource.userInfoLiveData.value?.countryCode
            ?: GJCountryCode.calculatedCurrentCountryCodeFrom(context)

        lastLatLng = countryCode.defaultLocation

        // Once the map is ready, a callback queued through onMapReady runs once and is then
        // dropped.
        MainScope().launch {
            mapView.awaitMap()
            isMapReady = true
            onMapReady?.invoke()
            onMapReady = null
        }

        reloadData()
    }

    /**
     * Reads the last known fused location. Nothing changes when there is no location, when the
     * lookup fails, or when it equals lastLatLng; a new location refits the camera to it and the
     * closest stores.
     */
    suspend fun updateCurrentLocationAndGet() {
        withContext(Main) {
            val providerClient = LocationServices.getFusedLocationProviderClient(context)
            val location = providerClient.lastLocation.runCatching { await() }.getOrNull()
            if (location != null) {
                val latLng = LatLng(location.latitude, location.longitude)
                if (latLng != lastLatLng) {
                    lastLatLng = latLng
                    calculateCameraUpdateToClosestStoreIfExists()
                }
            }
        }
    }

    /**
     * Runs on every resume, so settings and listeners are re-installed each time, and each setter
     * replaces the earlier listener.
     */
    private fun setupMapUI() {
        CoroutineScope(Main.immediate).launch {
            val map = mapView.awaitMap()

            try {
                // Enabling the my-location layer throws a SecurityException when location
                // permission is missing; the error is only printed and the setup goes on.
                map.isMyLocationEnabled = true
                map.uiSettings.isMyLocationButtonEnabled = isMyLocationButtonEnabled
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            map.setOnCameraIdleListener(null)

            // Centres the map on lastLatLng at zoom 14 before the idle listener is installed.
            val cameraUpdate = newLatLngZoom(lastLatLng, firstDefaultMapZoom)
            cameraUpdate.applyOn(map)

            map.setOnMarkerClickListener {
                // Markers carry their store in tag; a marker with any other tag fires no callback
                // and moves no camera.
                val store = it.tag as? GJStore
                if (store != null) {
                    onMarkerTapped?.invoke(store)

                    // The camera moves to the tapped store 100 ms later, on the main thread.
                    CoroutineScope(Dispatchers.Default).launch {
                        delay(100)

                        MainScope().launch {
                            moveCameraToStore(store, map)
                        }
                    }
                }
                // consuming the click keeps the camera still when moving the map is disabled
                isMoveMapEnabled.not()
            }
            // Every time the camera settles after a pan or zoom, markers are reloaded for the new
            // visible region.
            map.setOnCameraIdleListener {
                reloadData()
            }
            map.setOnMapClickListener { onTap?.invoke() }
            map.setInfoWindowAdapter(GJStoresMapLayoutInfoWindowAdapter(this@GJStoresMapLayout))
        }
    }

    /**
     * Injected stores take priority over the coupon, and with neither the map is cleared and
     * recentred. A coupon also supplies the description text.
     */
    override fun reloadData() {
        super.reloadData()

        if (injectedStores.isNotEmpty()) {
            MainScope().launch {
                reloadDataForStores()
            }
            return
        }

        val coupon = coupon
        if (coupon == null) {
            MainScope().launch {
                clear()
            }
            return
        }

        mapDescription.setGoneWhen { coupon.mapDescription.isNullOrEmpty() }
        mapDescription.text = coupon.mapDescription

        MainScope().launch {
            reloadDataForStores()
        }
    }

    // The markers are taken on the main thread before the stores are read: a clear() meanwhile
    // starts a new set, and the stores read before it add no markers to the map.
    private suspend fun reloadDataForStores(markers: MutableCollection<Long> = this.markers) = withContext(Dispatchers.Default) {
        val coupon = coupon
        // When a coupon is set it supplies the stores even if injected stores exist; injected
        // stores are used only without a coupon.
        val storesToDisplay = coupon?.storesToDisplay() ?: injectedStores.values.flatten()
        withContext(Main.immediate) {
            storesToDisplay.forEach { showMarker(it, markers) }
        }
    }

    /**
     * Updates the camera to display the selected amount of stores near the user's location.
     * By default only the closest store is shown.
     *
     * @param minimumStoreToShow - optional parameter, set to 1 by default
     * */
    suspend fun calculateCameraUpdateToClosestStoreIfExists(minimumStoreToShow: Int = 1) {
        withContext(Main) {
            val storesToDisplay: Collection<GJStore>
            if (injectedStores.isNotEmpty()) {
                storesToDisplay = injectedStores.values.flatten()
            } else {
                val coupon = coupon
                if (coupon == null) {
                    return@withContext
                } else {
                    storesToDisplay = coupon.storesToDisplay()
                }
            }

            if (storesToDisplay.isEmpty()) return@withContext

            // The bounds always include lastLatLng plus whatever closestStoreTo returns. With the
            // default of 1, the camera frames the position and the nearest store, padded by the
            // biggest_margin dimension.
            val closestStores = storesToDisplay.closestStoreTo(lastLatLng, minimumStoreToShow)
            val cordsBounds = LatLngBounds.Builder().include(lastLatLng)
            closestStores.forEach {
                cordsBounds.include(it.latLng)
            }
            val buildLatLngBounds = cordsBounds.build()
            // Passing the view's own width and height lets the update apply even before the map
            // has been laid out.
            val cameraUpdate = newLatLngBounds(buildLatLngBounds, width, height, context.resources.getDimension(R.dimen.biggest_margin).toInt())
            withContext(Dispatchers.Main.immediate) {
                cameraUpdate.applyOn(mapView.awaitMap())
            }
        }
    }

    /**
     * Flattens the filtered per-shop stores and regroups them by shopId. It then fills a set from
     * two sources: whole groups switched on by the availableInAll flags, and the groups of the ids
     * in shops that belongsToShopWith accepts. A store reached by both paths is kept once under
     * GJStore equality.
     */
    private suspend fun GJCoupon.storesToDisplay(): Collection<GJStore> = withContext(Dispatchers.Default) {
        storesPerShopInWhichTheCouponIsAvailable
            .values
            .flatten()
            .groupBy { it.shopId }
            .let { it ->
                val filteredStores = mutableSetOf<GJStore>()

                // Each flag adds every store grouped under its fixed shop id; an id with no stores
                // adds nothing.
                if (availableInAllSainsbury) {
                    filteredStores.addAll(it[1] ?: listOf())
                }
                if (availableInAllWaitrose) {
                    filteredStores.addAll(it[2] ?: listOf())
                }
                if (availableInAllTesco) {
                    filteredStores.addAll(it[3] ?: listOf())
                }
                if (availableInAllIceland) {
                    filteredStores.addAll(it[4] ?: listOf())
                }

                val filteredBasedOnCouponData = shops
                    .asSequence()
                    .mapNotNull { shopId -> it[shopId] }
                    .flatten()
                    .filter { store -> belongsToShopWith(store.shopId) }

                filteredStores.addAll(filteredBasedOnCouponData)
                filteredStores
            }
    }

    /**
     * The visible region is read on the main thread, as map calls require; the loading and marker
     * work then runs on Default.
     */
    internal suspend fun showMarker(store: GJStore, markers: MutableCollection<Long> = this.markers) {
        withContext(Dispatchers.Main) {
            val showMarkerWithin = mapView.awaitMap().projection.visibleRegion.latLngBounds
            withContext(Dispatchers.Default) {
                ShowMarkerCoroutine(showMarkerWithin, store, this@GJStoresMapLayout, markers)()
            }
        }
    }

    internal lateinit var mapView: MapView
    private lateinit var mapDescription: TextView
    /**
     * Holds pin descriptors keyed by pin icon URL. It is emptied on pause, stop, destroy and low
     * memory, so pins are rebuilt from their images afterwards.
     */
    internal val bitmapDescriptors = mutableMapOf<String, BitmapDescriptor>()

    /**
     * The camera's anchor: the country default at construction, then the last known device
     * location.
     */
    internal lateinit var lastLatLng: LatLng

    /**
     * Forwards the owner's lifecycle events to the map view, which needs these calls to render and
     * release its resources.
     */
    private var lifecycleObserver = object : LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        fun onCreate() {
            mapView.onCreate(null)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onStart() {
            mapView.onStart()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onResume() {
            mapView.onResume()
            setupMapUI()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onPause() {
            mapView.onPause()
            bitmapDescriptors.clear()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onStop() {
            mapView.onStop()
            bitmapDescriptors.clear()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            mapView.onDestroy()
            stores = emptyMap()
            bitmapDescriptors.clear()
        }
    }
    /**
     * Removes the observer from the old owner before adding it to the new one. A new owner that is
     * already resumed replays create, start and resume, which also runs setupMapUI.
     */
    var lifecycleOwner: LifecycleOwner? = null
        set(value) {
            field?.lifecycle?.removeObserver(lifecycleObserver)
            field = value
            field?.lifecycle?.addObserver(lifecycleObserver)
        }

    var isMapReady: Boolean = false
    /**
     * Stored for setupMapUI and also applied to the map as soon as the map is ready.
     */
    var isMyLocationButtonEnabled = false
        set(value) {
            field = value
            MainScope().launch {
                val map = mapView.awaitMap()
                map.uiSettings.isMyLocationButtonEnabled = value
            }
        }
    /**
     * Turns every map gesture on or off, and also decides whether a marker click is consumed.
     */
    var isMoveMapEnabled = true
        set(value) {
            field = value
            CoroutineScope(Dispatchers.Main.immediate).launch {
                val map = mapView.awaitMap()
                map.uiSettings.isAllGesturesEnabled = value
            }
        }
    var onMapReady: (() -> Unit)? = null
        set(value) {
            if (isMapReady) {
                value?.invoke()
                field = null
            }
            field = value
        }
    /**
     * While this is set, newly added markers get no title or snippet.
     */
    var onMarkerTapped: ((GJStore) -> Unit)? = null
    var onTap: (() -> Unit)? = null

    fun onCreate(bundle: Bundle? = null) {
        mapView.onCreate(bundle)
    }

    fun onLowMemory() {
        mapView.onLowMemory()
        bitmapDescriptors.clear()
    }

    /**
     * A fresh set makes loads that began earlier, which still hold the old set, skip adding their
     * markers. The map is then emptied and animated back to lastLatLng at zoom 14.
     */
    suspend fun clear() {
        withContext(Dispatchers.Main) {
            markers = mutableSetOf()
            mapView.awaitMap().clear()
            mapView.awaitMap().animateCamera(newLatLngZoom(lastLatLng, firstDefaultMapZoom))
        }
    }

    var coupon: GJCoupon? = null

    /**
     * With a coupon already set, only the shop entries that the coupon belongsToShopWith are kept;
     * with no coupon, every entry is kept. Setting coupon afterwards does not filter again.
     */
    var stores: Map<Int, Collection<GJStore>> = emptyMap()
        set(value) {
            field = value
            storesPerShopInWhichTheCouponIsAvailable = coupon?.let { coupon ->
                field
                    .mapNotNull {
                        if (coupon.belongsToShopWith(it.key)) it.key to it.value else null
                    }
                    .toMap()
            } ?: value
        }

    private var storesPerShopInWhichTheCouponIsAvailable: Map<Int, Collection<GJStore>> = emptyMap()

    var shops: Map<Int, GJShop> = emptyMap()
    var injectedStores: Map<Int, Collection<GJStore>> = emptyMap()

    /**
     * Ids of stores whose marker has been added or is loading; adding a duplicate id is refused.
     */
    internal var markers: MutableCollection<Long> = mutableSetOf()

    companion object {
        const val firstDefaultMapZoom = 14f
    }
}
