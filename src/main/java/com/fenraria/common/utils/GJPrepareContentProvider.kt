/*
 * Runs one-time setup of the app's shared services when the content provider is created. Every
 * service receives the provider's own context in a fixed order. Settings come first and the stats
 * preparables last. Afterwards the flag and callback in the companion let other code know that
 * setup has finished.
 */
package com.fenraria.common.utils

import android.content.Context
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.common.GJMoneyAmount
import com.fenraria.common.models.dataSources.cart.GJCart
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.models.receipts.useCases.GJReceiptInitialisationUseCaseStats
import com.fenraria.common.network.GJBaseUrls
import com.fenraria.common.network.GJNetwork
import com.fenraria.common.network.extensions.GJNetworkHeaders
import com.fenraria.common.network.interceptors.GJTrafficMonitorStats
import com.fenraria.common.tracking.GJEventsManager

/** Prepares the shared services with the provider's context **/
class GJPrepareContentProvider: GJAbstractPrepareContentProvider() {

    companion object {
        /**
         * Becomes true only after every service below has been prepared and the callback has run.
         */
        var isPrepared = false
        /**
         * A one-shot hook run at the end of preparation. It has to be assigned before prepareWith
         * runs, because this code never calls it afterwards.
         */
        var onPrepared: (() -> Unit)? = null
    }

    /**
     * The context parameter is ignored; each call uses the provider's context, and the !! throws
     * if that is null.
     */
    override fun prepareWith(context: Context) {
        // Prepare services
        GJSharedSettings.prepareWith(this.context!!)

        GJColors.prepareWith(this.context!!)
        GJBaseUrls.prepareWith(this.context!!)
        GJNetworkHeaders.prepareWith(this.context!!)
        GJNetwork.prepareWith(this.context!!)
        GJMoneyAmount.prepareWith(this.context!!)

        GJCart.preparable.prepareWith(this.context!!)
        GJCollectionsManager.prepareWith(this.context!!)
        GJEnvironment.prepareWith(this.context!!)
        GJEventsManager.prepareWith(this.context!!)

        GJReceiptInitialisationUseCaseStats.preparable.prepareWith(this.context!!)
        GJTrafficMonitorStats.preparable.prepareWith(this.context!!)

        onPrepared?.invoke()
        // Clearing the callback after invoking it keeps it from running again on a repeat
        // preparation.
        onPrepared = null
        isPrepared = true
    }
}
