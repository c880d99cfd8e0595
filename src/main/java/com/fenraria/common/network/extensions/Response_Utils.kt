/*
 * A null response counts as unsuccessful, and successfulOrNull keeps only responses with a 2xx
 * status code.
 */
package com.fenraria.common.network.extensions

import retrofit2.Response

inline val Response<*>?.safeIsSuccessful: Boolean
    get() = this?.isSuccessful ?: false

inline val <T> Response<T>?.successfulOrNull: Response<T>?
    get() = takeIf { it.safeIsSuccessful }
