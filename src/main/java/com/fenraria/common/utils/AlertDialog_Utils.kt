/*
 * Adds an AlertDialog.Builder overload that accepts a List of items and passes it on as an array.
 */
package com.fenraria.common.utils

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

fun AlertDialog.Builder.setItems(
    items: List<CharSequence>,
    onClickListener: DialogInterface.OnClickListener,
) = setItems(items.toTypedArray(), onClickListener)
