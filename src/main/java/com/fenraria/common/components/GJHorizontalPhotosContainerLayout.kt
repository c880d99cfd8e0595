/*
 * A horizontally scrolling strip of photos that inflates its own layout, caps the photos it shows
 * at maxNumberOfPhoto, and reports taps either as a photo tap or as a request to add a photo. Each
 * constructor calls createView, which wires the RecyclerView to the shared adapter and then runs
 * reloadData. Setting photos only updates the adapter's list, so callers run reloadData afterwards
 * to refresh the add button, the list and the scroll position.
 */
package com.fenraria.common.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.R
import com.fenraria.common.components.adapters.GJRecyclerViewClickListener
import com.fenraria.common.models.photos.GJPhoto
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.min

/**
 * A [GJHorizontalPhotosContainerLayout] is an horizontally scrollable container of photos.
 */
@Suppress("unused", "UNUSED_PARAMETER")
class GJHorizontalPhotosContainerLayout : GJLayout {
    constructor(context: Context) : super(context) {
        createView()
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        createView()
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        createView()
    }

    companion object {
        /**
         * Negative means no limit, zero allows no photos, and a positive value caps how many are
         * kept.
         */
        const val defaultMaxNumberOfPhoto: Int = -1
    }

    private lateinit var recyclerView: RecyclerView
    private val adapter: Adapter = Adapter()

    var onAddPhotoRequested: (()->Unit)? = null
    var onOnTapOnPhoto: ((photo: GJPhoto) -> Unit)? = null
    var hideWithNoPicture: Boolean = true
    var maxNumberOfPhoto: Int = defaultMaxNumberOfPhoto
    var photos: List<GJPhoto>
        get() = adapter.photos
        set(newValue) {
            // With max 3 and five photos, only the first three are kept; with the default -1, all
            // five are kept.
            if (newValue.isEmpty() || maxNumberOfPhoto == 0) {
                adapter.photos = listOf()
            } else if (maxNumberOfPhoto < 1) {
                    adapter.photos = newValue
                } else {
                    adapter.photos = newValue.subList(0, min(newValue.size, maxNumberOfPhoto))
                }
        }
    /**
     * True when at least one photo is kept after the cap.
     */
    val hasReceiptPhotos: Boolean
        get() = photos.isNotEmpty()


    private fun createView() {
        LayoutInflater.from(context).inflate(R.layout.gj_layout_horizontal_photos_container, this)

        // Assigned before setupGridView, which reads recyclerView.
        recyclerView = findViewById(R.id.recycler_view)

        setupGridView()
        reloadData()
    }

    private fun setupGridView() {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = adapter

        GJRecyclerViewClickListener(recyclerView).onClick = { _, position ->
            if (position >= photos.size) {
                onAddPhotoRequested?.invoke()
            } else {
                onOnTapOnPhoto?.invoke(photos[position])
            }
        }
    }

    override fun reloadData() {
        super.reloadData()

        // With max 3, two photos leave the add button enabled and three disable it; a negative max
        // always enables it here.
        adapter.isAddButtonEnabled = maxNumberOfPhoto != 0 && (maxNumberOfPhoto < 1 || photos.size < maxNumberOfPhoto)
        if (hideWithNoPicture && photos.isEmpty()) {
            adapter.isAddButtonEnabled = false
        }

        adapter.reloadData()
        // The 200 ms delay on the main scope lets the adapter refresh first, and the scroll then
        // targets the end of the list.
        MainScope().launch {
            delay(200)
            recyclerView.smoothScrollToPosition(adapter.itemCount)
        }

        render()
    }
}
