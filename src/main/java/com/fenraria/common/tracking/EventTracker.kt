/*
 * Contract for analytics backends: setup with base properties, tracking named events, setting
 * custom string values, and a logout use case.
 */
package com.fenraria.common.tracking

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.utils.interfaces.GJLogoutUseCaseEmitter

interface EventTracker : GJLogoutUseCaseEmitter {

    fun setUp(properties:GJMap)
    fun track(name: String, properties:GJMap? = null)
    fun putCustomValue(key:String, value:String)

}
