/*
 * Reads width and height through the supplied functions on each access and never caches them.
 */
package com.fenraria.common.components

class GJSizeGetter (
    private val widthGetter:() -> Int,
    private val heightGetter:() -> Int
) {
    val width: Int get() { return widthGetter() }
    val height: Int get() { return heightGetter() }
}
