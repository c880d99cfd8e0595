/*
 * Keeps a process-wide cache that maps color resource ids to resolved color ints, filled by
 * prepareWith from a fixed set of resources. It also hands out random opaque colors. A lookup made
 * before preparation, or for an id outside that set, falls back to a new random color.
 */
package com.fenraria.common.utils

import android.content.Context
import android.graphics.Color

import androidx.core.content.ContextCompat

import com.fenraria.common.R
import com.fenraria.common.utils.interfaces.GJPreparable

import java.util.Random

object GJColors : GJPreparable {
    private val colorsCacheMap = mutableMapOf<Int, Int>()
    val random: Int
        get() {
            // Each read creates a new Random and returns a fresh color with alpha fixed at 255.
            val rnd = Random()
            return Color.argb(
                255,
                rnd.nextInt(256),
                rnd.nextInt(256),
                rnd.nextInt(256)
            )
        }

    fun getOrRandom(colorRes: Int): Int = colorsCacheMap[colorRes] ?: random

    override fun prepareWith(context: Context) {
        with(colorsCacheMap) {
            setOf(
                R.color.default_dark_green,
                R.color.default_green,
                R.color.default_gray,
                R.color.default_red,
                R.color.default_blue,
                R.color.default_gray_text,
                R.color.default_background,
                R.color.default_lighter_background,
                R.color.white
            ).associateWith { colorRes ->
                ContextCompat.getColor(context, colorRes)
            }.also {
                // putAll overwrites existing entries, so preparing again refreshes the values from
                // the new context.
                putAll(it)
            }
        }
    }
}
