/*
 * Item decoration for vertical lists that fixes each item's top and bottom offsets at 4.
 */
package com.fenraria.common.layouts

import android.content.Context
import com.fenraria.common.ItemOffsetItemDecoration

class VerticalItemOffsetItemDecoration(context: Context) : ItemOffsetItemDecoration(context) {
    override val topMargin: Int
        get() = 4
    override val bottomMargin: Int
        get() = 4
}
