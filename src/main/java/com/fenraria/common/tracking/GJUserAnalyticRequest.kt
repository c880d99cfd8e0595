/*
 * Builds a request body for a server-side analytics event: the name, an upsert flag only for the
 * foreground event, and one key, data type and string value segment per property.
 */
package com.fenraria.common.tracking

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.network.requests.GJRequest

class GJUserAnalyticRequest(val properties: GJMap?, val eventName:String) : GJRequest(){
    override fun isValid(): Boolean {
        // Only the name is checked, so a request with a null properties map still counts as valid.
        return eventName.isNotEmpty()
    }

    override val toMap: GJMap
        get() {
       return super.toMap.apply {
           add("name", eventName)
           if(eventName == GJEventsManager.Event.AppBackToForeground){
               add("upsert", true)
           }
           add("segments", properties?.map{
               GJMap.withKeyValue("key", it.key)
                   .add("data_type", it.value.dataType)
                   .add("value", it.value.toString());

           })
       }
    }
}
