/*
 * Builds a device UUID from a short id made of build-property lengths and from the hardware
 * serial. On SDK levels above 26 it also mixes in the secure Android ID.
 */
package com.fenraria.common

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.UUID

object GJUniqueIdProvider {
    @SuppressLint("HardwareIds")
    fun value(context: Context): UUID {
        val devIDShort = mszDevIDShort
        // The high bits add the Android ID hash only when SDK_INT is above 26, and a null Android
        // ID adds 0.
        val mostSignificantBits = if (Build.VERSION.SDK_INT > 26) {
            devIDShort.hashCode().toLong() + (Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )?.hashCode()?.toLong() ?: 0L)
        } else {
            devIDShort.hashCode().toLong()
        }
        // The low bits are the short id's hash plus the serial's Int hash, widened to Long.
        return UUID(mostSignificantBits, devIDShort.hashCode().toLong() + serial.hashCode())
    }

    // Pseudo device id built from the lengths of several build properties
    private val mszDevIDShort: String
        get() = "35" + Build.BOARD.length % 10 + Build.BRAND.length % 10 + Build.DEVICE.length % 10 + Build.MANUFACTURER.length % 10 + Build.MODEL.length % 10 + Build.PRODUCT.length % 10
    private val serial: String
        get() {
            var serial: String
            try {
                // Reads the static SERIAL field by reflection. Any failure falls back to the fixed
                // string "serial", so the low bits stay deterministic.
                serial = Build::class.java.getField("SERIAL")[null].toString()
            } catch (e: Exception) {
                serial = "serial"
            }
            return serial
        }
}
