/*
 * A contract for components that can be shown, hidden, and asked whether they are shown.
 */
package com.fenraria.common.components

interface GJHiddable {
    fun show()
    fun hide()
    fun isShown(): Boolean
}
