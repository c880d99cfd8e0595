package com.fenraria.common.components

/**
 * Reads size through the supplied lambdas on every call, so values are never cached.
 */
class GJSizeGetter (
    private val widthGetter:() -> Int,
    private val heightGetter:() -> Int
) {
    fun getWidth(): Int { return widthGetter() }
    fun getHeight(): Int { return heightGetter() }
}
