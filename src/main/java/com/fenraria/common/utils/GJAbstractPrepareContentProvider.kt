package com.fenraria.common.utils

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.fenraria.common.utils.interfaces.GJPreparable

/**
 * A ContentProvider that serves no data: the system creates it when the process starts, before any
 * Activity, Service or Receiver, and onCreate hands its context to prepareWith.
 */
abstract class GJAbstractPrepareContentProvider : ContentProvider(), GJPreparable {

    abstract override fun prepareWith(context: Context)

    override fun onCreate(): Boolean {
        prepareWith(context ?: return false)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0
}
