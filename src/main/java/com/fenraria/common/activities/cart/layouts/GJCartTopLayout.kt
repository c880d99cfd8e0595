/*
 * A cart header that shows the shop icon, an explanation of the current cart mode, a money amount
 * and a grid of selectable modes backed by GJCartModeAdapter. The caller sets moneyAmount,
 * cartMode, shop and onModeToggle, then calls reloadData, which pushes these values into the views
 * and the adapter. Tapping a mode calls onModeToggle, and this class does not change cartMode
 * itself, so the caller must set it and reload again.
 */
package com.fenraria.common.activities.cart.layouts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.request.ImageRequest

import com.fenraria.common.DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.ReceiptsAwareCart.CartMode
import com.fenraria.common.R
import com.fenraria.common.activities.cart.GJCartModeAdapter
import com.fenraria.common.components.GJLayout
import com.fenraria.common.models.common.GJMoneyAmount
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.network.GJNetwork

class GJCartTopLayout : GJLayout {

    var moneyAmount: GJMoneyAmount = GJMoneyAmount.zero
    var cartMode: CartMode = CartMode.default
    var shop: GJShop? = null
    var onModeToggle: ((CartMode) -> Unit)? = null
    /**
     * This one adapter instance is reused across reloads. Only its selectedMode and onTap are
     * reassigned.
     */
    private val adapter = GJCartModeAdapter()
    private lateinit var imageView: ImageView
    private lateinit var textView: TextView
    private lateinit var cashbackTextView: TextView
    private lateinit var recyclerView: RecyclerView

    constructor(context: Context) : super(context) {
        this.createView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.createView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.createView()
    }

    private fun createView() {
        View.inflate(this.context, R.layout.layout_cart_top, this)
        this.recyclerView = this.findViewById(R.id.recycler_view)
        this.cashbackTextView = this.findViewById(R.id.text_view_money_amount)
        this.imageView = this.findViewById(R.id.image_view_2)
        this.textView = this.findViewById(R.id.text_view_2)

        // The span count equals the number of CartMode values, giving one column per mode.
        this.recyclerView.layoutManager = GridLayoutManager(context, CartMode.values().size)
        this.recyclerView.adapter = adapter
    }

    override fun reloadData() {
        super.reloadData()

        // The lateinit properties are copied into locals once, and the rest of the method uses the
        // copies.
        val textView = textView
        val cashbackTextView = cashbackTextView
        val imageView = imageView
        val recyclerView = recyclerView


        // The icon is requested only in Coupons mode. In any other mode the image view keeps
        // whatever it last showed.
        if (cartMode === CartMode.Coupons) {
            GJNetwork.defaultImageLoader.enqueue(
                ImageRequest.Builder(imageView.context)
                    .data(shop?.assets?.activeIconURL)
                    .target(imageView).build()
            )
        }
        // The adapter fields are set before the full refresh so that every item is rebound with
        // the current selection and callback.
        adapter.selectedMode = cartMode
        adapter.onTap = onModeToggle
        recyclerView.adapter?.notifyDataSetChanged()


        // Each CartMode supplies its own explanation string resource.
        textView.text = context.getString(cartMode.explanationStringRes)


        cashbackTextView.text = moneyAmount.displayableString

        // All three views are shown on every reload, in every mode.
        cashbackTextView.visibility = VISIBLE
        imageView.visibility = VISIBLE
        imageView.visibility = VISIBLE
        textView.visibility = VISIBLE
    }

}
