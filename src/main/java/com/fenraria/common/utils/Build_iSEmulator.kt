/*
 * Emulator check that always returns false, so callers always take the non-emulator path.
 */
package com.fenraria.common.utils

fun isEmulator(): Boolean = false
