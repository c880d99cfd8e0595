/*
 * Wraps a positive Long receipt id behind a factory that rejects null, zero and negative values,
 * and compares ids by value alone.
 */
package com.fenraria.common.models.receipts

typealias GJLocalId = String

class GJRemoteId private constructor(
    val value: Long
) {
    companion object {
        const val noId: Long = 0L
        fun from(value: Long?): GJRemoteId? = value?.let {
            // For example, from(0) and from(-5) give null, and from(42) gives an id.
            GJRemoteId(value = it).takeIf { id -> id.isIdValid }
        }
    }

    val isIdValid: Boolean = value > 0L

    val stringValue get() = value.toString()
    val displayableString get() = "RECEIPT ID: $stringValue"

    /**
     * Two separate instances holding 42 are equal and hash alike, so they match in sets and map
     * keys.
     */
    override fun equals(other: Any?): Boolean = other is GJRemoteId && this.value == other.value
    override fun hashCode(): Int = value.hashCode()
    override fun toString(): String {
        return "${GJRemoteId::class.java.simpleName}: ${this.value} (${if (this.isIdValid) "" else "NOT "}valid)"
    }
}
