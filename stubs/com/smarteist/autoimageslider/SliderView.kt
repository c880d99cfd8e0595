// Stands in for com.smarteist:autoimageslider's SliderView (not served here): a pager through its adapter's pages,
// with a row of page dots at the bottom in the indicator colours set. Paging stops at the first and last page.
package com.smarteist.autoimageslider

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager

open class SliderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val pager = ViewPager(context)
    private val indicator = LinearLayout(context)
    private var selectedColor = Color.WHITE
    private var unselectedColor = Color.GRAY
    private var adapter: SliderViewAdapter<*>? = null
    private val pagesObserver = object : DataSetObserver() {
        override fun onChanged() = drawIndicator()
    }

    init {
        pager.id = View.generateViewId()
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(indicator, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = drawIndicator()
        })
    }

    fun setSliderAdapter(adapter: SliderViewAdapter<*>) {
        this.adapter?.unregisterDataSetObserver(pagesObserver)
        this.adapter = adapter
        adapter.registerDataSetObserver(pagesObserver)
        pager.adapter = adapter
        drawIndicator()
    }

    fun setIndicatorVisibility(visible: Boolean) {
        indicator.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setIndicatorSelectedColor(color: Int) {
        selectedColor = color
        drawIndicator()
    }

    fun setIndicatorUnselectedColor(color: Int) {
        unselectedColor = color
        drawIndicator()
    }

    /** The pager here is finite: only false (stop at the first and last page) is supported. */
    fun setInfiniteAdapterEnabled(enabled: Boolean) {
        require(!enabled) { "Infinite paging is not part of this slider" }
    }

    /** One dot a page, the current one in the selected colour. */
    private fun drawIndicator() {
        val count = adapter?.count ?: 0
        val size = (6 * resources.displayMetrics.density).toInt()
        indicator.removeAllViews()
        for (page in 0 until count) {
            indicator.addView(View(context).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(if (page == pager.currentItem) selectedColor else unselectedColor)
                }
            }, LinearLayout.LayoutParams(size, size).apply { setMargins(size / 2, size, size / 2, size) })
        }
    }
}
