/*
 * Reuses the shared item offset decoration, overriding only its top and bottom margins to zero.
 */
package com.fenraria.greenjinncoupons.activities.main.layouts

import android.content.Context
import com.fenraria.common.ItemOffsetItemDecoration

class VerticalItemOffsetItemDecoration(context: Context) : ItemOffsetItemDecoration(context) {
    override val topMargin: Int
        get() = 0

    override val bottomMargin: Int
        get() = 0
}
