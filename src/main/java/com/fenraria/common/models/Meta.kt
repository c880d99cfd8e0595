/*
 * Parses a response meta block into a success flag and three lists read from errors,
 * validationErrors and message. Each list element becomes a MessageContainer when it is a map and
 * is skipped otherwise. Only the first entry of each list is exposed.
 */
package com.fenraria.common.models

import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBool
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.common.maps.getString

class Meta(map: GJMap): GJModel(map) {
    companion object {
        private const val ERRORS = "errors"
        private const val VALIDATION_ERRORS = "validationErrors"
        private const val SUCCESS = "success"
        private const val MESSAGE = "message"
    }

    var success = map.getBool(SUCCESS)

    /**
     * Fixed at construction, so later assignments to success do not change it; a missing flag
     * reads as false.
     */
    val isSuccess = success ?: false

    private val errors = ArrayList<MessageContainer>().apply {
        map.getListOrEmpty(ERRORS).forEach {
            (it as? Map<*, *>)?.let { GJMap(it) }?.let { add(
                MessageContainer(
                    it
                )
            ) }
        }
    }
    private val validationErrors = ArrayList<MessageContainer>().apply {
        // Adds a one-element list for a map entry and an empty list otherwise, which gives the
        // same result as the errors loop.
        map.getListOrEmpty(VALIDATION_ERRORS).forEach { addAll(
            (it as? Map<*, *>)?.let { GJMap(it) }?.let { listOf(
                MessageContainer(
                    it
                )
            ) } ?: emptyList()
        ) }
    }
    private val messageContainers = ArrayList<MessageContainer>().apply {
        map.getListOrEmpty(MESSAGE).forEach {
            (it as? Map<*, *>)?.let { GJMap(it) }?.let { add(
                MessageContainer(
                    it
                )
            ) }
        }
    }

    /**
     * Null when the list is empty or none of its entries were maps; the same holds for the next
     * two.
     */
    val error get() = errors.firstOrNull()

    val validationError get() = validationErrors.firstOrNull()

    val messageContainer get() = messageContainers.firstOrNull()

    class MessageContainer(map: GJMap) {
        companion object {
            private const val kCode = "code"
            private const val kMessage = "message"
        }

        // The code is kept three ways (as an int, as a string and as the raw map value) for
        // callers that expect different types.
        val codeIntOrNull = map.getInt(kCode, null)
        val codeStringOrNull = map.getString(kCode, default = null)
        val code = map[kCode]
        val message = map.getString(kMessage, default = null)
        // True only for a non-null, non-empty message; being a var, callers can change it, and
        // isNotValid follows.
        var isValid = message?.takeIf { it.isNotEmpty() } != null

        val isNotValid get() = !isValid
    }
}
