/*
 * A MaterialCardView whose corner radius always tracks half its height, giving fully rounded left
 * and right ends. The radius is re-checked on every onDraw. The public setRadius only logs a
 * warning, so the real change goes through super.setRadius. For example, a height of 48 px gives a
 * radius of 24.
 */
package com.fenraria.common.components

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.Log
import com.google.android.material.card.MaterialCardView

/**
 * Round corner calculated based on view height
 */
class GJCurvedSidesCardView : MaterialCardView {
    constructor(context: Context) : super(context) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        createView()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        updateRadiusIfNeeded()
    }

    private fun getDefaultRadius(): Float {
        return height / 2f
    }

    fun updateRadiusIfNeeded(){
        val defaultRadius = getDefaultRadius()
        // Returning early avoids setting the radius again on every frame when the height has not
        // changed.
        if (radius == defaultRadius) return
        // This calls super directly to bypass the overridden setRadius, which ignores its
        // argument.
        super.setRadius(defaultRadius)
    }

    override fun setRadius(radius: Float) {
        Log.w("GJCurvedSidesCardView", "The radius of ${"GJCurvedSidesCardView"} objects cannot be changed.")
    }

    private fun createView() {
    }
}
