/*
 * Runs a pull-to-refresh. It shows the optional spinner, reschedules the coupon update service
 * with no delay, then starts four independent background refreshes: coupons followed by their
 * images, shops, config and user info. A shared atomic counter lets whichever task finishes last
 * hide the spinner and report true to the caller. Two file-level helpers write the log lines,
 * tagged with the class's simple name.
 */
package com.fenraria.common.useCase.pullToRefresh

import android.content.Context
import android.util.Log
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenraria.common.GJEnvironment
import com.fenraria.common.components.postIsRefreshing
import com.fenraria.common.models.coupons.useCases.GJLoadAllCouponsImagesUseCase
import com.fenraria.common.models.coupons.useCases.GJLoadCouponsUseCase
import com.fenraria.common.models.shops.useCases.LoadShopsFromServerUseCase
import com.fenraria.common.services.GJUpdateCouponsService
import com.fenraria.common.useCase.GJUseCase
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GJPullToRefreshUseCase(
    private val swipeRefreshLayout: SwipeRefreshLayout? = null,
    private val reason: GJLoadCouponsUseCase.Companion.Reason,
) : GJUseCase() {
    override fun executeAsync(
        context: Context?,
        onDone: ((Boolean) -> Unit)?,
    ) {
        // With a null layout the refresh still runs, just without spinner feedback.
        swipeRefreshLayout?.also {
            it.postIsRefreshing(
                isRefreshing = true,
            )
        }

        // The reason here is always Manual, whatever reason was passed to the constructor. A null
        // context throws at this point, before any refresh is started.
        GJUpdateCouponsService.reschedule(context = context!!, reason = GJLoadCouponsUseCase.Companion.Reason.Manual, milliseconds = 0L)

        // This wrapper hides the spinner before passing the result on, so the caller never sees
        // the spinner still showing after onDone.
        mExecuteAsync(
            context = context,
            onDone = { r ->
                swipeRefreshLayout?.also {
                    it.postIsRefreshing(
                        isRefreshing = false,
                    )
                }
                onDone?.invoke(r)
            },
        )
    }

    private fun mExecuteAsync(
        context: Context,
        onDone: ((Boolean) -> Unit)?,
    ) {
        log(this, "going to start START...")
        // One count per parallel task; onDone fires when the last one finishes.
        val counter = AtomicInteger(4)
        // Each of the four coroutines calls this once. The counter goes 4→3→2→1, logging each
        // time, and the fourth call reaches 0 and invokes onDone(true) on that coroutine's
        // background thread. The reported result is always true.
        val onDoneCallBlock = {
            if (counter.decrementAndGet() > 0) {
                log(this, "A task is DONE, but the other is still running.")
            } else {
                success(this, "All task are DONE, calling onDone().")

                onDone?.invoke(true)

                log(this, "END.")
            }
        }

        // Images load only after the coupon load returns, because both run in sequence within this
        // one coroutine.
        CoroutineScope(Dispatchers.Default).launch {
            GJLoadCouponsUseCase(reason).execute()
            GJLoadAllCouponsImagesUseCase().execute(context)
            log(this@GJPullToRefreshUseCase, "loadCouponsWithReasonAsync() DONE.")
            onDoneCallBlock()
        }

        CoroutineScope(Dispatchers.Default).launch {
            LoadShopsFromServerUseCase(reason.rawValue).execute(context)
            log(this@GJPullToRefreshUseCase, "LoadShopsFromServerUseCase(${reason.rawValue}) DONE.")
            onDoneCallBlock()
        }
        CoroutineScope(Dispatchers.Default).launch {
            GJEnvironment.configDataSource.refresh()
            log(this@GJPullToRefreshUseCase, "GJEnvironment.configDataSource.refresh() DONE.")
            onDoneCallBlock()
        }

        // Runs on the IO dispatcher, while the other three run on Default. The tasks may finish in
        // any order.
        CoroutineScope(Dispatchers.IO).launch {
            GJEnvironment.userInfoDataSource.refresh()
            log(this@GJPullToRefreshUseCase, "GJEnvironment.userInfoDataSource.refresh() DONE.")
            onDoneCallBlock()
        }
    }
}

private fun log(
    useCase: GJPullToRefreshUseCase,
    string: String,
) {
    Log.d(GJPullToRefreshUseCase::class.simpleName.toString(), "${GJPullToRefreshUseCase::class.simpleName}> $string")
}

/**
 * Logs at info level rather than debug, so the final completion line stands out.
 */
private fun success(
    useCase: GJPullToRefreshUseCase,
    string: String,
) {
    Log.i(GJPullToRefreshUseCase::class.simpleName.toString(), "${GJPullToRefreshUseCase::class.simpleName}> $string")
}
