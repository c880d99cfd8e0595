/*
 * A FrameLayout-based tappable icon whose four constructors each read the optional tint attribute
 * from XML and then build the view. Building inflates the icon layout, routes clicks on the whole
 * frame to onTapHandler and calls reloadData. reloadData puts the drawable from the overridable
 * image property into the inner ImageView and then calls render, which applies tint as a color
 * filter. Attributes must be read before createView so that the first render already uses the XML
 * tint.
 */
package com.fenraria.common.components.iconButtons

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.fenraria.common.R
import com.fenraria.common.utils.GJColors

/**
 * Configure this view with below attributes:
 * - gj_icon_button_tint
 */
open class GJIconButton : FrameLayout {

    /**
     * Changing tint after construction shows only after render or reloadData is called again.
     */
    var tint: Int = GJColors.getOrRandom(R.color.default_green)

    var onTapHandler: (() -> Unit)? = null

    /**
     * Subclasses override this to show another drawable; any Throwable while loading gives null,
     * which leaves the ImageView empty.
     */
    internal open val image: Drawable?
        get() {
            return try {
                ContextCompat.getDrawable(context, R.drawable.close_green)
            } catch (e: Throwable) {
                null
            }
        }

    /**
     * Looked up by id on every access, so it works only after createView has inflated the layout.
     */
    protected val imageView: ImageView
        get() = findViewById(R.id.image_view)

    constructor(context: Context): super(context) {
        obtainStyledAttributesFromXML(null)
        createView()
    }
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        obtainStyledAttributesFromXML(attrs)
        createView()
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr){
        obtainStyledAttributesFromXML(attrs)
        createView()
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes){
        obtainStyledAttributesFromXML(attrs)
        createView()
    }

    private fun obtainStyledAttributesFromXML(attrs: AttributeSet?) {
        // Views created from code pass no attributes, so tint keeps its default.
        attrs ?: return
        val attrsArray = context.obtainStyledAttributes(attrs, R.styleable.GJIconButton)
        tint = attrsArray.getColor(R.styleable.GJIconButton_gj_icon_button_tint, tint)
        // The typed array must be recycled once the color is read.
        attrsArray.recycle()
    }

    private fun createView() {
        inflate(context, R.layout.frame_layout_icon_button, this)
        // The listener reads onTapHandler when tapped, so a handler set after construction still
        // fires.
        this.setOnClickListener { onTapHandler?.invoke() }
        reloadData()
    }

    fun reloadData() {
        imageView.setImageDrawable(image)
        render()
    }

    fun render() {
        imageView.setColorFilter(tint)
    }
}
