/*
 * Lets the user enter a reward code, activates the matching campaign, and hands the resulting
 * coupon back to the activity that started this one. The send button and the keyboard's send
 * action both go through sendCode. sendCode runs in mainScope, checks the length, and runs the
 * activation use case. Only when both the joined id and its coupon resolve does it set a result
 * and finish.
 */
package com.fenraria.profile_feature.activities.treasureLinkUserInput

import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText

import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.models.coupons.getCoupon
import com.fenraria.common.useCase.GJActivateCampaignForUserUseCase
import com.fenraria.greenjinncoupons.activities.main.GJMainActivity
import com.fenraria.profile_feature.R

import kotlinx.coroutines.launch

class GJTreasureLinkUserInputActivity: GJBaseActivity() {


    private lateinit var editText: EditText
    private lateinit var button: Button

    override val layoutId: Int? get() = R.layout.activity_treasure_link_user_input

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(getString(R.string.reward_code))
        button = findViewById(R.id.send_button)

        button.setOnClickListener{
            sendCode()
        }


        editText = findViewById(R.id.promo_code_text)
        // Returning true consumes only IME_ACTION_SEND. Any other action returns false, so the
        // default editor handling still runs.
        editText.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) { EditorInfo.IME_ACTION_SEND -> {
                sendCode()
                true
            }
                else -> {
                    false
                }
            }
        }



    }

    private fun sendCode() {
        mainScope.launch {

            // A code such as "ab" shows an inline error and no request is made.
            if (editText.text.toString().length < 3) {
                editText.error = getString(R.string.too_short)
            } else {

                // The safe cast gives null when chainableExecute returns anything other than this
                // use case, and that null leads to the same path as having no activated coupon.
                val couponId = (GJActivateCampaignForUserUseCase(editText.text.toString()).chainableExecute(this@GJTreasureLinkUserInputActivity) as? GJActivateCampaignForUserUseCase)?.newlyActivatedCouponJoinedId

                // When no id or coupon is found, the activity stays open and nothing is shown.
                if (couponId != null) {
                    val coupon = couponId.getCoupon()
                    if (coupon != null) {

                        val result = Intent().apply {
                            // The extra carries the coupon's own couponId, not the joined id used
                            // to look it up.
                            putExtra("kCouponToShow", coupon.couponId)
                        }
                        setResult(GJMainActivity.kShowCouponResultCode, result)
                        finish()
                    }
                }
            }
        }
    }
}
