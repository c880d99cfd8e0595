/*
 * Open subclass of GJModel that adds nothing beyond passing its map through.
 */
package com.fenraria.common.models.common

import com.fenraria.common.models.common.maps.GJMap

open class GJAssets(map: GJMap) : GJModel(map)
