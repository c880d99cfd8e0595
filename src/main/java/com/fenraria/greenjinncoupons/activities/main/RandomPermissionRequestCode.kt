package com.fenraria.greenjinncoupons.activities.main

import java.util.Random

object RandomPermissionRequestCode : () -> Int {

    /**
     * New Random each call, values 0 to 9998; repeated calls can collide.
     */
    override fun invoke() = Random().nextInt(9999)
}

/**
 * A request code for one permission or activity request, drawn by RandomPermissionRequestCode.
 */
fun newUniqueCode(): Int = RandomPermissionRequestCode()
