/*
 * Maps newsletter subscription states to and from the raw strings used for them, with unknown or
 * missing strings falling back to pending, and derives per-state UI flags for a subscription
 * toggle. The companion also decides when to prompt about the newsletter: at once if a receipt
 * signature timestamp is stored, otherwise only after more than ten days since the last login.
 */
package com.fenraria.common.models

import com.fenraria.common.models.receipts.useCases.GJReceiptInitialisationUseCaseStats
import com.fenraria.common.models.receipts.useCases.read
import com.fenraria.common.utils.GJSharedSettings
import java.util.Date

enum class GJNewsletterStatus(val rawValue: String) {
    subscribed ("subscribed"),
    unsubscribed ("unsubscribed"),
    cleaned ("cleaned"),
    /// the initial state
    pending ("pending"),
    transactional ("transactional"),
    archived ("archived"),
    toAsk ("to_ask");
    
    val asString: String
        get() = if (this === subscribed) "1" else "0"
        
    companion object {
        val default = pending
        
        /**
         * Matches the raw value exactly, so fromString("to_ask") gives toAsk, while
         * fromString(null), "" or "Subscribed" all give pending.
         */
        fun fromString(rawValue: String?) = values().firstOrNull { it.rawValue == rawValue } ?: default
        
        /// ten days, in seconds
        private val minTimeInterval = 3600L * 24 * 10
        fun isTheRightMomentToShowNewsletter(): Boolean {
            // A non-empty receipt signature timestamp short-circuits the login-age check.
            if (GJReceiptInitialisationUseCaseStats.read().timestampForReceiptSignature.isNotEmpty()) {
                return true
            }
            // Date.time is in milliseconds
            return Date().time - GJSharedSettings.lastLoginMade.time > minTimeInterval * 1000
        }
    }
    
    /// if should the toggle be visible
    val showToggle: Boolean
        get() = when (this) {
            subscribed -> true
            unsubscribed -> true
            cleaned -> false
            pending -> false
            transactional -> false
            archived -> true
            toAsk -> true
        }
    
    /**
     * Null marks states with no on/off value; toAsk is shown by showToggle yet still has null
     * here.
     */
    val isToggleEnabled: Boolean?
        get() = when (this) {
            subscribed -> true
            unsubscribed -> false
            cleaned -> null
            pending -> null
            transactional -> null
            archived -> false
            toAsk -> null
        }
        
}
