/*
 * Validates the user's email and the cart's shop, coupons and photos, builds a
 * GJInitialisableReceipt from them and saves it locally, clearing the cart only after a successful
 * save. A weak reference in the companion acts as a process-wide claim, so an instance that calls
 * execute while another has not completed stops with OtherReceiptCreationRunning. Each failed
 * guard records an Error, marks the instance completed and then releases the claim. A try/finally
 * also releases it if an exception escapes. Callers read isSuccessful, isCompleted and error after
 * execute returns.
 */
package com.fenraria.common.models.receipts.useCases

import android.content.Context
import com.fenraria.common.models.UserInfo
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.allWithJoinedIdIn
import com.fenraria.common.models.coupons.filterThoseAreInValidityWindow
import com.fenraria.common.models.dataSources.cart.GJCart
import com.fenraria.common.models.dataSources.cart.remove
import com.fenraria.common.models.dataSources.cart.suspendableAllPhotos
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.models.receipts.GJInitialisableReceipt
import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.GJLogger
import java.lang.ref.WeakReference
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** It collects all the necessary information to create a [GJReceipt] and persist it locally.
  * It has a static field that avoids two execution of this use case at the same time.
  */
class GJReceiptCreationUseCase(
  private val userInfo: UserInfo?
) : GJSuspendableUseCase() {

  companion object {
    /**
     * Reasons a run can stop early; rawValue gives each one a fixed integer from 0 to 6.
     */
    enum class Error(val rawValue: Int) {
      UserHasNotValidEmail(0),
      GJInitialisableReceiptObjectIsNotInitialisable(1),
      EmailNotVerified(2),
      OtherReceiptCreationRunning(3),
      NoShopSelected(4),
      NoCouponSelected(5),
      NoPhotoProvided(6)
    }

    /**
     * This object is the current object under execution
     */
    private var ongoingUseCaseObject: WeakReference<GJReceiptCreationUseCase>? = null
      get() = field
      /**
       * Synchronized so that concurrent claims are serialised. A new value, including null, is
       * stored only when the current holder is absent, collected or completed; otherwise it is
       * dropped with an error log.
       */
      @Synchronized set(value) {
      val message = "Avoided the override of ${this::class.java.simpleName}.${::ongoingUseCaseObject.name}"
      if (!isTheOldValueCompleted()) {
        GJLogger.errorInOperationOn(GJReceipt::class.java, this::class.java,"$message, because it can be updated only when the oldValue is NULL or completed")
      } else {
        field = value
        GJLogger.logOperationOn(GJReceipt::class.java, this::class.java,"Completed GJReceiptCreationUseCase.${::ongoingUseCaseObject.name} override")
      }
    }

    /**
     * A cleared WeakReference counts as completed, so a collected instance can never block later
     * runs.
     */
    private fun isTheOldValueCompleted() : Boolean {
      val oldValue = ongoingUseCaseObject
      return oldValue == null || oldValue.get()?.isCompleted ?: true
    }

  }

  private var mIsSuccessful = false
  private var mError : Error? = null
  /**
   * Null after a completed success; otherwise mError, which stays null when only the local save
   * failed.
   */
  val error get() = if (this.isSuccessful && isCompleted) null else mError
  var isCompleted = false ; private set

  override val isSuccessful get() = mIsSuccessful

  /**
   * Completion is one-way: passing false returns without touching isCompleted.
   */
  private fun setCompleted(completed: Boolean) {
    isCompleted = if (completed) { completed } else { return }
  }


  /**
   * Runs on Dispatchers.Default. The guards run in this order: email, verification, shop, coupons,
   * photos and receipt build; the save and cart removal follow.
   */
  override suspend fun execute(context: Context?) = withContext(Dispatchers.Default) {
    // Tries to take the claim. If another incomplete instance holds it, the setter keeps the old
    // value and the check below sees a different holder.
    ongoingUseCaseObject = WeakReference(this@GJReceiptCreationUseCase)

    // Local functions bind these calls to the logging extensions, so error here cannot resolve to
    // the standard library's throwing error.
    fun log(message:String) = this@GJReceiptCreationUseCase.log(message)
    fun error(message:String) = this@GJReceiptCreationUseCase.error(message)
    fun success(message:String) = this@GJReceiptCreationUseCase.success(message)

    log("GJReceiptCreationUseCase. START")

    /// 1-E. ongoing instance guard

    if (ongoingUseCaseObject?.get() != this@GJReceiptCreationUseCase) {
      // This branch sits before the try and leaves the claim untouched, since the claim belongs to
      // the other running instance.
      mIsSuccessful = false
      error("Lock NOT acquired. Just one instance execution is allowed. END")
      mError = Error.OtherReceiptCreationRunning
      setCompleted(true)
      return@withContext
    }

    try {
    /// 2-E. email guard

    if (userInfo == null || !userInfo.isEmailValid) {
      mIsSuccessful = false
      error("The user has NOT a valid email")
      mError = Error.UserHasNotValidEmail
      setCompleted(true)
      // Completion must be set first, because the setter accepts null only once this instance is
      // completed.
      ongoingUseCaseObject = null
      return@withContext
    }
    log("The user has a valid email")

    /// 3-D. email validated guard

    if (!userInfo.isEmailValidated) {
      mIsSuccessful = false
      error("The user has NOT a verified email")
      mError = Error.EmailNotVerified
      setCompleted(true)
      ongoingUseCaseObject = null
      return@withContext
    }
    log("The user has a verified email")

    /// 4-C. shop guard

    val shop : GJShop = GJShop.Companion.Current.selectedShopLiveData.value ?: run {
      mError = Error.NoShopSelected
      error("No GJShop is selected")
      setCompleted(true)
      ongoingUseCaseObject = null
      return@withContext
    }

    /// 5-B. coupon guard

    val coupons : Set<GJCoupon> = GJCart.liveData.value?.selectedCouponJoinedIdPerShopId?.get(shop.id)?.let { joinedIds ->
      GJCoupon.allWithJoinedIdIn(joinedIds).filterThoseAreInValidityWindow?.toSet()?.takeIf { it.isNotEmpty() }
    } ?: run {
      // Ends here if any step is null, the shop has no joined ids, or none of its coupons is
      // inside its validity window.
      mError = Error.NoCouponSelected
      error("No GJCoupon is selected")
      setCompleted(true)
      ongoingUseCaseObject = null
      return@withContext
    }

    /// 5-B. photo guard

    val photos = GJCart.suspendableAllPhotos().takeIf { it.isNotEmpty() } ?: run {
      // An empty photo list is treated the same as no photos.
      mError = Error.NoPhotoProvided
      error("No GJPhoto is selected")
      setCompleted(true)
      ongoingUseCaseObject = null
      return@withContext
    }

    /// 6-A. data validation guard

    log("Collected all information needed to create a GJInitialisableReceipt object (${photos.size} photos, ${coupons.size} coupons, ${shop.name} as selected shop)")

    // Returns null when the collected data cannot form a receipt; that case is handled just below.
    val previousInstanceOfRunningInstance = GJInitialisableReceipt.from(userInfo.id.toString(), photos, coupons, shop,)

    val receipt = previousInstanceOfRunningInstance ?: run {
      mIsSuccessful = false
      error("The information collected are NOT valid to create a GJInitialisableReceipt object. END")
      mError = Error.GJInitialisableReceiptObjectIsNotInitialisable
      setCompleted(true)
      ongoingUseCaseObject = null
      return@withContext
    }

    log("The GJInitialisableReceipt object is initialisable")

    /// 7-A. create or update a GJInitialisableReceipt object and persist it to the local database.

    val localId = receipt.localId

    // suspendableCreateOrUpdate receives a one-entry map from the receipt's localId to the
    // receipt. Its boolean result decides success.
    val json = Collections.singletonMap(localId, receipt)
    val isSuccessfullyUpdated = GJCollectionsManager.suspendableCreateOrUpdate(json)

    // A failed save still completes the run. It leaves the cart intact, because the removal below
    // depends on this flag.
    if (isSuccessfullyUpdated) {
      success("Created $receipt. END.")
      mIsSuccessful = true
    } else {
      // isSuccessful stays false and error stays null, and the cart is kept.
      error("Failed to persist locally $receipt. END.")
    }

    /// 8-A. remove the cart contents used for this GJInitialisableReceipt object.
            if (isSuccessfullyUpdated) GJCart.remove()

    setCompleted(true)
    ongoingUseCaseObject = null
    } finally {
      // True only when an exception or cancellation escaped before completion. It marks the run
      // completed and frees the claim, so later runs are not blocked.
      if (!isCompleted) {
        setCompleted(true)
        ongoingUseCaseObject = null
      }
    }
  }
}
