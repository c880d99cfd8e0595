/*
 * A null Uri does nothing; otherwise an ACTION_VIEW activity is started for it.
 */
package com.fenraria.common.network.extensions

import android.content.Context
import android.content.Intent
import android.net.Uri

fun Uri?.open(context: Context) = this?.let { context.startActivity(Intent(Intent.ACTION_VIEW, this)) }
