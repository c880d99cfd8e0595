/*
 * An icon button that supplies the close icon through the overridden image property. Each
 * constructor only forwards to GJIconButton.
 */
package com.fenraria.common.components

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import com.fenraria.common.R
import com.fenraria.common.components.iconButtons.GJIconButton

class GJCloseButton : GJIconButton {

    /**
     * The getter loads the drawable again on every read instead of caching it.
     */
    public override val image: Drawable? get() {
        // Context.getDrawable exists from API 21; older versions fall back to
        // resources.getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(R.drawable.close_icon)
        } else {
            return context.resources.getDrawable(R.drawable.close_icon)
        }
    }

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes)
}
