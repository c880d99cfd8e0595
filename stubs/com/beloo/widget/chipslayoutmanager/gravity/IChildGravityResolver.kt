// Stands in for ChipsLayoutManager's IChildGravityResolver (com.beloo.widget:ChipsLayoutManager is not served here):
// the gravity of the item at a position inside its row.
package com.beloo.widget.chipslayoutmanager.gravity

fun interface IChildGravityResolver {
    fun getItemGravity(position: Int): Int
}
