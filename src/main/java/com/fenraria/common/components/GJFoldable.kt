/*
 * A contract for components that can fold and report whether they are folded.
 */
package com.fenraria.common.components

interface GJFoldable {
    fun fold()
    val isFold: Boolean
}
