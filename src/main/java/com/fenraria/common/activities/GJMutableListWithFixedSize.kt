/*
 * An ArrayList that starts with one given item and, on each add, drops the oldest item once it
 * holds more than fixedSize.
 */
package com.fenraria.common.activities

import java.util.ArrayList

class GJMutableListWithFixedSize<T>(val fixedSize: Int, firstItem: T): ArrayList<T>() {

    init {
        super.add(firstItem)
    }

    override val size: Int
        get() = super.size

    /**
     * Example with fixedSize 4 holding [a, b, c, d]: adding e gives [b, c, d, e].
     */
    override fun add(element: T): Boolean {
        val added = super.add(element)
        if (size > fixedSize) removeAt(0)
        return added
    }

    override fun removeAt(index: Int): T {
        return super.removeAt(index)
    }
}
