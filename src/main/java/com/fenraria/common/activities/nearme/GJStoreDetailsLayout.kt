/*
 * A custom layout that shows one store's name, a grid of its coupons and a button that offers
 * navigation apps for reaching the store. Every constructor inflates the layout, binds the child
 * views and then wires the button, so the views exist before any other member touches them.
 * Callers assign store and coupons and then call reloadData to push both into the label and the
 * grid. The navigate click reads the store's coordinates only when it fires, then builds one
 * chooser with a Google Maps intent as its main target and Waze and Citymapper intents placed
 * beside it.
 */
package com.fenraria.common.activities.nearme

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import com.fenraria.common.R
import com.fenraria.common.components.GJLayout
import com.fenraria.common.layouts.GJCouponsGridLayout
import com.fenraria.common.models.coupons.GJSelectableCoupon
import com.fenraria.common.models.stores.GJStore

class GJStoreDetailsLayout: GJLayout {

    constructor(context: Context): super(context) { createView() }
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) { createView() }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) { createView() }

    var store: GJStore? = null
    var coupons: Collection<GJSelectableCoupon>? = null

    private lateinit var storeNameLabel: TextView
    lateinit var gridLayout: GJCouponsGridLayout

    lateinit var navigateButton: ImageView

    /**
     * Views must be bound before the listener is set, because navigateButton is lateinit and
     * reading it earlier throws.
     */
    private fun createView() {
        inflate(context, R.layout.gj_store_details_layout, this)
        collectUIObjects()

        navigateButton.setOnClickListener {
            // The store is read when the click happens rather than when the view is built, so a
            // store assigned later is still used.
            startNavigation(context, store?.latLng?.latitude, store?.latLng?.longitude)
        }
    }

    fun collectUIObjects() {
        storeNameLabel  = findViewById(R.id.store_name_label)
        gridLayout      = findViewById(R.id.store_grid_layout)

        navigateButton = findViewById(R.id.store_navigate_button)
    }

    /**
     * A null coupons value becomes an empty collection, which clears the grid; the grid is
     * reloaded only after its coupons are assigned.
     */
    override fun reloadData() {
        storeNameLabel.text = store?.name
        gridLayout.coupons = coupons.orEmpty()
        gridLayout.reloadData()
    }

    /**
     * Each intent is pinned to one package, so it opens only in that app rather than in any
     * handler of the URI.
     */
    private fun startNavigation(context: Context, latitude: Double?, longitude: Double?) {
        val waze = Uri.parse("https://waze.com/ul?ll=${latitude},${longitude}&navigate=yes")
        val wazeIntent = Intent(Intent.ACTION_VIEW, waze).apply {
            setPackage("com.waze")
        }
        val cityMapper = Uri.parse("https://citymapper.com/directions?startcoord=${latitude},${longitude}")
        val cityMapperIntent = Intent(Intent.ACTION_VIEW, cityMapper).apply {
            setPackage("com.citymapper.app.release") }
        val google = Uri.parse("google.navigation:q=${latitude},${longitude}")
        val googleIntent = Intent(Intent.ACTION_VIEW, google).apply { setPackage("com.google.android.apps.maps") }

        // Google Maps is the chooser's main target; Waze and Citymapper are offered alongside it
        val chooserIntent = Intent.createChooser(googleIntent, "Choose Navigation")

        val extraIntents = arrayOf(
            wazeIntent,
            cityMapperIntent
        )
        // EXTRA_INITIAL_INTENTS puts the Waze and Citymapper intents at the front of the chooser's
        // list, next to the targets found for the Google intent.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents)

        context.startActivity(chooserIntent)
    }

}
