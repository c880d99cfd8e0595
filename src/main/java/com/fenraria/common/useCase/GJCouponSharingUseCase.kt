package com.fenraria.common.useCase

import android.annotation.SuppressLint
import android.content.Context

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ShareCompat

import com.fenraria.common.GJEnvironment
import com.fenraria.common.R
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.activities.safeRemove
import com.fenraria.common.layouts.GJCouponShareLayout
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.sharingContent.GJSharingCouponContent
import com.fenraria.common.models.sharingContent.with
import com.fenraria.common.network.responses.GJCouponSharingResponse

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Use case that takes care of retrieving, and showing, a piece of sharable content (coupon) fetching data from our APIs,
 * and later to get the user to share it.
 */
class GJCouponSharingUseCase(private val coupon: GJCoupon?): GJSuspendableUseCase() {
	/**
	 * Main because every step touches the activity: progress indicator, alert dialog and fragment
	 * transactions.
	 */
	override val preferredDispatcher: CoroutineDispatcher get() = Dispatchers.Main
	override val isSuccessful: Boolean get() = mIsSuccessful
	private var mIsSuccessful = false

	override suspend fun execute(context: Context?): Unit = withContext(preferredDispatcher) {
		log("START.")
		// The first thing we need is, of course, the campaign ID for the coupon in context provided by the constructor parameter.
		val sharedCampaignId = coupon?.sharedCampaignId
		// A null coupon and a coupon without a shared campaign ID both end here, before any
		// progress is shown; isSuccessful stays false.
		if (sharedCampaignId == null) {
			error("A ${GJCoupon::class.simpleName} object which is sharable (and NOT null) is required. END")
			return@withContext
		}

		// We also need some base activity as context (in order to manage fragments, for instance)
		val baseActivity = context as? GJBaseActivity
		if (baseActivity !is GJBaseActivity) {
			error("A ${Context::class.simpleName} object which is an ${GJBaseActivity::class.simpleName} is required. END")
			return@withContext
		}

		log("Going to get the ${GJSharingCouponContent::class.simpleName} object for $coupon ($sharedCampaignId)")

		baseActivity.showProgressIndicator()

		// We don't need the exact response, just a GJSharingCouponContent.
		val couponSharingService = GJEnvironment.couponSharingService
		// Any exception from the service becomes a null call, which later selects the S4A message.
		val call = try {
			couponSharingService.getSharableContent(sharedCampaignId)
		} catch (e: Throwable) {
			null
		}

		// However, we are going to pursue this case no matter what. No exception is gonna get thrown.
		val body = call?.body() ?: GJCouponSharingResponse(GJMap(call?.errorBody().let { errorBody ->
			try {
				errorBody?.string()
			} catch (e: Throwable) {
				""
			}
		}.orEmpty()))

		// No sharable content, sorry. END
		val sharableContent = body.sharableContent ?: run {
			// Only this path hides progress directly; the success path removes it in the fragment
			// transaction.
			baseActivity.hideProgressIndicator()

			val alertMsg = if (body.isMaxUsageDetected) baseActivity.getString(R.string.S2A_title) else null
			var theMsg = if (body.isMaxUsageDetected) baseActivity.getString(R.string.S2A_message) else null
			// Max usage gives the S2A title and message, a failed call S4A, anything else S3A with
			// no title.
			theMsg = if (theMsg == null) { if (call == null) baseActivity.getString(R.string.S4A_message) else theMsg } else theMsg
			theMsg = theMsg ?: baseActivity.getString(R.string.S3A_message)
			AlertDialog.Builder(baseActivity).setTitle(alertMsg).setMessage(theMsg).setPositiveButton(R.string.button_ok) {_,_ ->
				// Nothing here
			}.setCancelable(true).show()
			error("The API didn't provide a good ${GJSharingCouponContent::class.simpleName} object.END")
			return@withContext
		}

		val fragment = GJCouponShareLayout.Companion.GJContainerDialogFragment()
		// Runs after the commit; with a null layout nothing is configured, yet the run still
		// counts as successful.
		showFragmentAndHideProgress(baseActivity, fragment) {
			fragment.layout?.apply {
				this.coupon = this@GJCouponSharingUseCase.coupon
				this.sharingContent = sharableContent

				onTapOnButton = {
					ShareCompat.IntentBuilder.from(baseActivity)
						.with(sharableContent)
						.setChooserTitle(R.string.CHOOSERHELP)
						.startChooser()

					// This close fragment.
					baseActivity.supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
				}
				reloadData()
			}

			mIsSuccessful = true
			success("END")
		}
	}

	/**
	 * Dropping any fragment under the same tag keeps one share dialog; progress goes in the same
	 * commit.
	 */
	@SuppressLint("CommitTransaction")
	private fun showFragmentAndHideProgress(context: GJBaseActivity, fragment: GJCouponShareLayout.Companion.GJContainerDialogFragment, onDone: (GJCouponShareLayout.Companion.GJContainerDialogFragment) -> Unit) =
		context.supportFragmentManager.beginTransaction()
			.safeRemove(context.supportFragmentManager.findFragmentByTag(GJCouponShareLayout.Companion.GJContainerDialogFragment.tag))
			.add(fragment, GJCouponShareLayout.Companion.GJContainerDialogFragment.tag)
			.safeRemove(context.progressDialogFragment)
			.runOnCommit { onDone(fragment) }
			.commitAllowingStateLoss()

	companion object {
		// Auxiliary keys and constants.
		private const val kMessage = "kMessage"
	}
}
