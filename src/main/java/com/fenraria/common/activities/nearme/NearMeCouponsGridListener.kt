package com.fenraria.common.activities.nearme

/**
 * Singleton Boolean listener that ignores every value it receives.
 */
object NearMeCouponsGridListener: (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Do nothing
    }
}
