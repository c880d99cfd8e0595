// Stands in for Couchbase Lite 3's query expressions (com.couchbase.lite Expression and Meta, not served here):
// each expression is evaluated against every document of the queried database. As in the library's SQL engine,
// booleans compare as the numbers 1 and 0, values of different kinds order numbers < strings < arrays < dictionaries,
// a comparison with a null or missing value is unknown (never true), and a WHERE keeps the rows it makes true.
package com.couchbase.lite

/** One document as a query sees it. */
internal class Row(val id: String, val content: Map<String, Any?>)

open class Expression internal constructor(internal val evaluate: (Row) -> Any?) {

    fun equalTo(expression: Expression) = Expression { compare(evaluate(it), expression.evaluate(it))?.let { c -> c == 0 } }

    fun greaterThan(expression: Expression) = Expression { compare(evaluate(it), expression.evaluate(it))?.let { c -> c > 0 } }

    fun and(expression: Expression) = Expression { row ->
        val left = truth(evaluate(row))
        val right = truth(expression.evaluate(row))
        if (left == false || right == false) false else if (left == null || right == null) null else true
    }

    fun or(expression: Expression) = Expression { row ->
        val left = truth(evaluate(row))
        val right = truth(expression.evaluate(row))
        if (left == true || right == true) true else if (left == null || right == null) null else false
    }

    fun `in`(vararg expressions: Expression) = Expression { row ->
        evaluate(row)?.let { value -> expressions.any { compare(value, it.evaluate(row)) == 0 } }
    }

    fun isNullOrMissing() = Expression { evaluate(it) == null }

    fun notNullOrMissing() = Expression { evaluate(it) != null }

    companion object {
        /** A property of the document; "a.b" reads b in the dictionary a. */
        @JvmStatic
        fun property(property: String) = Expression { row ->
            property.split('.').fold<String, Any?>(row.content) { value, key -> (value as? Map<*, *>)?.get(key) }
        }

        @JvmStatic
        fun string(value: String?) = Expression { value }

        @JvmStatic
        fun number(value: Number?) = Expression { value }

        @JvmStatic
        fun intValue(value: Int) = Expression { value }

        @JvmStatic
        fun booleanValue(value: Boolean) = Expression { value }

        @JvmStatic
        fun not(expression: Expression) = Expression { truth(expression.evaluate(it))?.not() }

        /** Null for unknown (a null or missing value). */
        internal fun truth(value: Any?): Boolean? = when (value) {
            null -> null
            is Boolean -> value
            is Number -> value.toDouble() != 0.0
            else -> false
        }

        /** Null when either side is null or missing, or when two arrays or dictionaries differ. */
        private fun compare(left: Any?, right: Any?): Int? {
            if (left == null || right == null) return null
            val kinds = kind(left).compareTo(kind(right))
            return when {
                kinds != 0 -> kinds
                left is String -> left.compareTo(right as String)
                kind(left) == 0 -> if (integral(left) && integral(right)) {
                    asLong(left).compareTo(asLong(right))
                } else {
                    asDouble(left).compareTo(asDouble(right))
                }
                left == right -> 0
                else -> null
            }
        }

        private fun kind(value: Any) = when (value) {
            is Boolean, is Number -> 0
            is String -> 1
            is List<*> -> 2
            else -> 3
        }

        private fun integral(value: Any) = value is Boolean || value is Int || value is Long || value is Short || value is Byte

        private fun asLong(value: Any) = if (value is Boolean) (if (value) 1L else 0L) else (value as Number).toLong()

        private fun asDouble(value: Any) = if (value is Boolean) (if (value) 1.0 else 0.0) else (value as Number).toDouble()
    }
}

object Meta {
    /** The document's id. */
    @JvmField
    val id = Expression { it.id }
}
