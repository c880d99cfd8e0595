package com.fenraria.common.activities.nearme

/**
 * Function object that, when invoked, sets its item as the view model's current selection, so
 * repeated calls reassign the same item.
 */
class NearMeSelectItemAction (
    private val activity: GJNearMeActivity,
    private val item: NearMeSelectableItem
) : () -> Unit {
    override fun invoke() {
        activity.viewModel.currentSelection = item
    }
}
