/*
 * Builds explicit Android Intents and use-case instances for classes known only by fully qualified
 * name, using reflection so that callers need no compile-time dependency on them. Each enum entry
 * holds a class name. Its newIntentIfAvailable checks instant-app status where the group requires
 * it, loads the class with Class.forName, targets the app's own package, and returns the Intent
 * only if the package manager resolves it. The ActivitiesWithInputValues wrappers call those
 * lookups and add extras under keys kept in their companions, so senders and receivers share the
 * key names.
 */
package com.fenraria.common

import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.DiffUtil
import com.google.android.gms.common.wrappers.InstantApps
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.models.photos.GJPhoto
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.useCase.GJUseCase
import java.io.Serializable
import kotlin.ranges.random

@Suppress("unused")
object DynamicFeatures {

    /**
     * The object itself never reads this value; callers that match activity results must use the
     * same constant.
     */
    val appInstallationRequestCode = 6404

    val kJSONCartFromInstantApp = "kCartFromInstantApp"

    /**
     * Catches Throwable rather than only ClassNotFoundException, so a linkage Error from a missing
     * dependency also gives false instead of crashing. Class.forName also initializes the class,
     * so its static initializers run here.
     */
    private fun doesClassExist(className: String) : Boolean =
        try {
            Class.forName(className)
            true
        } catch (throwable: Throwable) {
            // Class or one of its dependencies is not present...
            false
        }

    object InstalledOnlyApp {

        enum class Activities(private val activityName: String){

            Receipts(
                "com.fenraria.receipts_feature.activities.receipts.GJReceiptsActivity"
            ),

            Login(
                "com.fenraria.profile_feature.activities.GJLoginActivity"
            ),

            ShowPhoto(
                "com.fenraria.receipts_feature.activities.showPhoto.GJShowPhotoActivity"
            ),

            Profile(
                "com.fenraria.profile_feature.activities.profile.GJProfileActivity"
            ),

            ReceiptsAwareCart(
                "com.fenraria.receipts_feature.activities.cart.GJReceiptsAwareCartActivity"
            ),

            Tutorial(
                "com.fenraria.profile_feature.activities.tutorial.GJTutorialActivity"
            ),

            Contact(
                "com.fenraria.profile_feature.activities.contact.GJContactActivity"
            )

            ;

            fun newIntentIfAvailable(context: Context) : Intent? {

                // Installed-only screens: inside an instant app this returns null before any
                // reflection or package lookup.
                if(InstantApps.isInstantApp(context)) return null

                if(!doesClassExist(activityName)) return null

                // Uses the application context's package name, so the component is the same
                // whichever Activity or Service context is passed in.
                val intent = Intent().setClassName(context.applicationContext.packageName, activityName)

                // resolveActivity returns null when no activity with that name is registered for
                // the package, even if the class loaded.
                return if (intent.resolveActivity(context.packageManager) != null) intent else null
            }

            /**
             * Builds and discards an Intent, so each call repeats the reflection and
             * package-manager lookup.
             */
            fun isAvailable(context: Context) : Boolean = newIntentIfAvailable(context) != null

        }

        sealed class ActivitiesWithInputValues {

            class Profile: ActivitiesWithInputValues() {

                fun newIntentIfAvailable(context: Context, hasToOpenAddPayment: Boolean = false) : Intent? {

                    val intent = Activities.Profile.newIntentIfAvailable(context)

                    // When the base lookup gives null, the safe call skips the extra and null
                    // propagates to the caller.
                    return intent?.putExtra(kOpenAddPayment, hasToOpenAddPayment)
                }

                companion object {
                    val kOpenAddPayment = "kOpenAddPayment"
                }
            }

            class ShowPhoto: ActivitiesWithInputValues() {

                fun newIntentIfAvailable(context: Context, photo: GJPhoto, mode: Mode = Mode.default) : Intent? {

                    val intent = Activities.ShowPhoto.newIntentIfAvailable(context)

                    // The mode travels as its rawValue, not its ordinal, and the receiver decodes
                    // it with Mode.fromRawValue. The photo travels as its toMap value cast to
                    // Serializable.
                    return intent?.putExtra(kMode, mode.rawValue)?.putExtra(kPhoto, photo.toMap as Serializable)
                }

                enum class Mode(val rawValue: Int) {

                    ReceiptDetail(0),

                    Cart(1),

                    ;

                    /**
                     * Only Cart allows deletion, so the default ReceiptDetail mode is read-only.
                     */
                    val isDeletable : Boolean
                        get() = this == Cart

                    companion object {

                        private val defaultMode = ReceiptDetail

                        val default : Mode
                            get () = defaultMode

                        /**
                         * Accepts Any?, so a missing extra (null) or any unmatched value falls
                         * back to ReceiptDetail. For example, boxed Int 1 gives Cart, while 0, 5
                         * or a Long 1L give the default, because a Long never equals an Int.
                         */
                        fun fromRawValue(rawValue: Any?) = when(rawValue) {

                            Cart.rawValue -> Cart

                            else -> default
                        }
                    }
                }

                companion object {

                    val kPhoto = "kPhoto"

                    val kMode = "kMode"

                    /**
                     * Drawn once from GJBaseActivity.activityCodesRange on first access, then
                     * fixed for the rest of the process; another process run may draw a different
                     * value.
                     */
                    val requestCode : Int by lazy {
                        GJBaseActivity.activityCodesRange.random()
                    }
                }
            }

            class ReceiptsAwareCart: ActivitiesWithInputValues() {

                enum class CartMode {

                    Coupons,

                    ;

                    /**
                     * These properties are when expressions over the enum, so adding a CartMode
                     * constant stops compilation until every one of them covers it.
                     */
                    val explanationStringRes
                        get() = when (this) {

                            Coupons -> R.string.cart_dtc_desc
                        }

                    val displayableTextRes
                        get() = when (this) {

                            Coupons -> R.string.cashback
                        }

                    val imageRes
                        get() = when (this) {

                            Coupons -> R.drawable.in_active_coupons
                        }

                    /**
                     * A plain string, not a class reference, so renaming that adapter class is not
                     * caught by the compiler.
                     */
                    val adapterClassSimpleName
                        get() = when (this) {

                            Coupons -> "GJCouponHorizontalRecyclerViewAdapter"
                        }

                    companion object {

                        val default : CartMode
                            get() = Coupons
                    }

                    /**
                     * Item identity is the CartMode, and contents are the whole pair. For example,
                     * (Coupons, 3) against (Coupons, 5) counts as the same item with changed
                     * contents, so DiffUtil reports a change rather than a removal plus an
                     * insertion.
                     */
                    class DiffCallback(
                        private val oldItems: List<Pair<CartMode, Int>>,
                        private val newItems: List<Pair<CartMode, Int>>) :

                        DiffUtil.Callback() {

                        override fun getOldListSize(): Int {

                            return oldItems.size
                        }

                        override fun getNewListSize(): Int {

                            return newItems.size
                        }

                        override fun areItemsTheSame(

                            oldItemPosition: Int,

                            newItemPosition: Int

                        ): Boolean {

                            return (oldItems[oldItemPosition].first == newItems[newItemPosition].first)
                        }

                        override fun areContentsTheSame(

                            oldItemPosition: Int,

                            newItemPosition: Int

                        ): Boolean {

                            // Pair equality already compares the mode, so the result equals
                            // comparing the whole pairs; the first test only short-circuits.
                            return (oldItems[oldItemPosition].first == newItems[newItemPosition].first)

                                    &&

                                    (oldItems[oldItemPosition] == newItems[newItemPosition])
                        }
                    }
                }

                fun newIntentIfAvailable(context: Context, cartMode: CartMode = CartMode.default) : Intent? {

                    // The return null inside the inline also is a non-local return from
                    // newIntentIfAvailable. The mode is stored as its ordinal under the key
                    // "CartMode" (the simple class name), so reordering the constants changes what
                    // receivers decode.
                    return Activities.ReceiptsAwareCart.newIntentIfAvailable(context)?.also { intent ->

                        if(intent.resolveActivity(context.packageManager) == null) {

                            return null
                        }

                    }?.putExtra(CartMode::class.java.simpleName, cartMode.ordinal)
                }

                /**
                 * Checks availability with the default cart mode; the mode does not affect the
                 * result.
                 */
                fun isAvailable(context: Context) = newIntentIfAvailable(context) != null
            }

        }

        enum class UseCase(private val useCaseClassName: String) {

            EmailNotVerifiedUseCase(
                "com.fenraria.profile_feature.useCases.emails.GJEmailNotVerifiedUseCase"
            ),

            ConsumeMagicLinkUseCase(
                "com.fenraria.profile_feature.useCases.magicLink.GJConsumeMagicLinkUseCase"
            ),

            GJVerifyUserProfileUseCase(
                "com.fenraria.profile_feature.useCases.GJVerifyUserProfileUseCase"
            ),

            NoEmailUseCase(
                "com.fenraria.profile_feature.useCases.emails.GJNoEmailUseCase"
            )

            ;

            /**
             * Each access creates a fresh instance through the public no-arg constructor. A
             * failing load or construction gives null, and as? also gives null for a
             * non-GJUseCase. Only Exception is caught, so an Error such as NoClassDefFoundError
             * propagates.
             */
            val useCase get() = try {

                (Class.forName(useCaseClassName).newInstance() as? GJUseCase)

            } catch (ex: Exception) {

                null
            }

            /**
             * As useCase, but null unless the instance is a GJSuspendableUseCase.
             */
            val suspendableUseCase get() = try {

                (Class.forName(useCaseClassName).newInstance() as? GJSuspendableUseCase)

            } catch (ex: Exception) {

                null
            }

        }
    }

    object InstalledAndInstantApp {

        enum class Activities(private val activityName: String){

            MainActivity(
                "com.fenraria.greenjinncoupons.activities.main.GJMainActivity"
            )

            ;

            /**
             * Returns true without any lookup, unlike the other isAvailable methods, which derive
             * their answer from newIntentIfAvailable.
             */
            fun isAvailable(context: Context) : Boolean {

                return true
            }

            fun newIntentIfAvailable(context: Context) : Intent? {

                // No instant-app check here, so this lookup runs the same way in installed and
                // instant apps.
                if(!doesClassExist(activityName)) return null

                return Intent().setClassName(context.applicationContext.packageName, activityName).let {

                    if (it.resolveActivity(context.packageManager) != null) it else null
                }
            }

        }

        sealed class ActivitiesWithInputValues {

            class MainActivity: ActivitiesWithInputValues() {

                fun newIntentIfAvailable(context: Context, title: String? = null, body: String? = null) : Intent? {

                    val intent = Activities.MainActivity.newIntentIfAvailable(context)

                    // Null title or body values are still stored as extras. The keys "title" and
                    // "body" are what the receiving activity must read.
                    return intent?.putExtra(kGJFirebaseMessagingServiceTitle, title)
                        ?.putExtra(kGJFirebaseMessagingServiceBody, body)
                }

                companion object {
                    val kGJFirebaseMessagingServiceTitle = "title"
                    val kGJFirebaseMessagingServiceBody = "body"
                }
            }
        }
    }

    object InstantAppOnly {

        enum class Activities(private val activityName: String) {


            Cart(
                "com.fenraria.common.activities.instantAppsCart.GJInstantAppsCart"
            )

            ;

            fun newIntentIfAvailable(context: Context): Intent? {

                // The inverse of the installed-only guard: outside an instant app this returns
                // null before any reflection.
                if(!InstantApps.isInstantApp(context))  return null

                if(!doesClassExist(activityName)) return null

                return Intent().setClassName(context.applicationContext.packageName, activityName).let {

                    if (it.resolveActivity(context.packageManager) != null) it else null
                }
            }

            fun isAvailable(context: Context) : Boolean = newIntentIfAvailable(context) != null

        }

    }


}
