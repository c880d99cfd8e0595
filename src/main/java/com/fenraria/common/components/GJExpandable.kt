/*
 * A contract for components that can expand and report whether they are expanded.
 */
package com.fenraria.common.components

interface GJExpandable {
    fun expand()
    val isExpanded: Boolean
}
