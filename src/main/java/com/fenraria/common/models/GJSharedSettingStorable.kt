/*
 * Contract for objects that persist themselves through write.
 */
package com.fenraria.common.models

interface GJSharedSettingStorable {
    fun write()
}
