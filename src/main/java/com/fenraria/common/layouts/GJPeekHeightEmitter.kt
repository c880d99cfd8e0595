/*
 * Declares a contract for a type that exposes an integer peek height.
 */
package com.fenraria.common.layouts

interface GJPeekHeightEmitter {
    val peekHeight: Int
}
