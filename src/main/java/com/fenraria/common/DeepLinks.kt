/*
 * Keeps process-wide deep-link state: a shared URL part paired with a tag, and per-coupon display
 * times in SharedPreferences named after the object's class. prepareWith must run with an Activity
 * first; it stores the context, starts the magic-link use case and fills the pair, which callers
 * take once through consumeLastSharedUrlAndETagPart. canDisplayCoupon and saveDisplayedCoupon
 * together limit a coupon to once per ten minutes, and the logout use case wipes both.
 */
package com.fenraria.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.common.wrappers.InstantApps
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.models.dataSources.cart.GJCart
import com.fenraria.common.useCase.GJCollectTreasureLinkUseCase
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.interfaces.GJLogoutUseCaseEmitter
import com.fenraria.common.utils.interfaces.GJSuspendablePreparable
import com.fenraria.common.utils.replaceSecondWith
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@SuppressLint("StaticFieldLeak")
object DeepLinks: GJSuspendablePreparable, GJLogoutUseCaseEmitter {

    /**
     * Set by prepareWith and reset to null when consumed.
     */
    private var lastSharedUrlPartAndETAG: Pair<String, String>? = null

    /**
     * Holds the context most recently given to prepareWith.
     */
    var context: Context? = null

    /**
     * Builds a new use case on every read; execute clears this object's whole preferences file,
     * then drops any pending shared URL part.
     */
    override val logoutUseCase: GJSuspendableUseCase get() {
        return object: GJSuspendableUseCase() {
            override var isSuccessful: Boolean = true
                private set

            override suspend fun execute(context: Context?) = withContext(Dispatchers.Default) {
                context?.apply {
                    sharedPreferencesFrom(this).edit().clear().apply()
                }?: error("DeepLinks.logoutUseCase requires context!")
                consumeLastSharedUrlAndETagPart()
                success("DeepLinks is cleaned SUCCESSFULLY.")
            }
        }
    }

    @SuppressLint("UseKtx")
    fun sharedPreferencesFrom(context: Context): SharedPreferences = context.getSharedPreferences(
        this::class.java.simpleName,
        Context.MODE_PRIVATE
    )

    /**
     * Keys on the triple's toString, so equal triples share one entry; Long.MAX_VALUE marks a
     * missing entry and yields true. Otherwise the result is true only after more than ten
     * minutes, e.g. saved 5 minutes ago gives 300000 ms, not over 600000, so false.
     */
    fun canDisplayCoupon(value: Triple<String, String, GJCouponJoinedId?>, context: Context): Boolean {
        return (sharedPreferencesFrom(context).getLong(value.toString(), Long.MAX_VALUE)
            .takeIf { it != Long.MAX_VALUE }
            ?.let {
                Date().time - it > TimeUnit.MINUTES.toMillis(10)
            }
        ) ?: true
    }

    fun saveDisplayedCoupon(value: Triple<String, String, GJCouponJoinedId?>, context: Context) {
        sharedPreferencesFrom(context).edit().putLong(value.toString(), Date().time).apply()
    }

    /**
     * Returns the pending pair, or null when none, and clears it so a second call returns null.
     */
    fun consumeLastSharedUrlAndETagPart() = lastSharedUrlPartAndETAG?.apply {
        log("lastSharedUrlPart CONSUMED.")
        lastSharedUrlPartAndETAG = null
    }

    override suspend fun prepareWith(context: Context) {

        this.context = context

        // A non-Activity context is logged and the method returns, with the context already stored
        // but the pair left unchanged.
        val activity = context as? Activity?: run {
            error("DeepLinks singleton require an Activity object as context.")
            return
        }

        DynamicFeatures.InstalledOnlyApp.UseCase.ConsumeMagicLinkUseCase.useCase?.executeAsync(activity) {
            val cart = (GJCart.liveData.value)
            // Shows the cart only when the callback reports true and the cart's per-shop coupon
            // selection is non-empty; a null cart counts as empty.
            if (it and !cart?.selectedCouponJoinedIdPerShopId.isNullOrEmpty()) {
                success("DeepLinks is cleaned SUCCESSFULLY.")
                (activity as? GJBaseActivity)?.showCartActivity()
            }
        }
        val co = GJCollectTreasureLinkUseCase().chainableExecute(context) as GJCollectTreasureLinkUseCase

        // Without a collected link, fall back to the last path segment of the intent data.
        // The second element becomes a random UUID when it is missing or the app runs as an instant app.
        lastSharedUrlPartAndETAG = (co.lastSharedUrlPartAndETAG ?: (activity.intent.data?.lastPathSegment.orEmpty() to null)).replaceSecondWith {
            it.second?.takeIf {
                !InstantApps.isInstantApp(activity)
            }?:UUID.randomUUID().toString()
        }
    }
}
