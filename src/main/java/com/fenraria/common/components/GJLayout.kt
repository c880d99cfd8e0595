/*
 * A FrameLayout base class that gives subclasses empty reloadData and render hooks and two fade
 * helpers. Both helpers make the view unclickable, attach a 200 ms AlphaAnimation with an
 * accelerating curve, and set the final visibility in the same call, without waiting for the
 * animation to finish. Only the fade-in makes the view clickable again, when its animation ends,
 * so a view that has faded out stays unclickable until it fades back in.
 */
package com.fenraria.common.components

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout

@Suppress("unused")
open class GJLayout : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    companion object {
        const val animationDurationShortest: Long = 150
        const val animationDurationShort: Long = 200
        const val animationDurationVeryLong: Long = 1000
    }

    /**
     * Subclasses override this to refresh their state; the default does nothing.
     */
    open fun reloadData() { }
    open fun render() { }

    fun fadeOutThenSetGone(
            onAnimationStart: (() -> Unit)? = null,
            onAnimationEnd: (() -> Unit)? = null,
    ) {
        isClickable = false
        var anime = AlphaAnimation(1.0f, 0.0f)
        anime.interpolator = AccelerateInterpolator()
        anime.duration = animationDurationShort
        anime.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) { onAnimationStart?.invoke() }
            override fun onAnimationEnd(animation: Animation) { onAnimationEnd?.invoke() }
            override fun onAnimationRepeat(animation: Animation) { }
        })
        // Visibility becomes GONE right away, in the same call that attaches the animation.
        animation = anime
        visibility = GONE
    }

    fun fadeInThenSetVisible(
            onAnimationStart: (() -> Unit)? = null,
            onAnimationEnd: (() -> Unit)? = null,
    ) {
        isClickable = false
        var anime = AlphaAnimation(0.0f, 1.0f)
        anime.interpolator = AccelerateInterpolator()
        anime.duration = animationDurationShort
        anime.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) { onAnimationStart?.invoke() }
            // Clicks come back only after the callback has run.
            override fun onAnimationEnd(animation: Animation) { onAnimationEnd?.invoke(); isClickable = true }
            override fun onAnimationRepeat(animation: Animation) { }
        })
        animation = anime
        visibility = VISIBLE
    }
}
