package com.fenraria.common.network.extensions

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A Retrofit Callback whose handlers are lambdas, filled in by Call.enqueue { onResponse = ...; onFailure = ... }.
 * A handler left null ignores its event.
 */
class CallbackKt<T> : Callback<T> {

    var onResponse: ((Response<T>) -> Unit)? = null

    var onFailure: ((Throwable) -> Unit)? = null

    override fun onResponse(call: Call<T>, response: Response<T>) {
        onResponse?.invoke(response)
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        onFailure?.invoke(t)
    }
}
