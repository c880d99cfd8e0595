/*
 * Base for requests: subclasses define isValid, and getToValidatedJsonStringOrNull returns the
 * map's JSON only when that check passes, otherwise null.
 */
package com.fenraria.common.network.requests

import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap

abstract class GJRequest : GJModel(GJMap())
{
    abstract fun isValid(): Boolean

    fun getToValidatedJsonStringOrNull() = if (this.isValid()) toMap?.json else null

}
