/*
 * Updates a receipt with photo ids, sent as a list under photo_ids; an empty list, the default,
 * fails isValid.
 */
package com.fenraria.common.network.requests

import com.fenraria.common.models.common.maps.GJMap

class GJUpdateReceiptRequest(private val photo_ids: List<String> = listOf()) : GJRequest() {

    override fun isValid(): Boolean {
        return this.photo_ids.isNotEmpty()
    }

    override val toMap: GJMap get() {
        return super.toMap
            .add("photo_ids",this.photo_ids)
    }

}
