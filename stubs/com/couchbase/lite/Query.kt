// Stands in for Couchbase Lite 3's queries (com.couchbase.lite QueryBuilder, Select, From, Where, DataSource,
// SelectResult, ResultSet, Result; not served here): SELECT ... FROM a database [WHERE an expression], run over the
// database's documents in id order.
package com.couchbase.lite

open class Query internal constructor(
    internal val selectResults: List<SelectResult>,
    internal val database: Database?,
    internal val where: Expression?
) {
    fun execute(): ResultSet {
        val database = database ?: throw CouchbaseLiteException("The query has no data source")
        return ResultSet(
            database.rows()
                .filter { row -> where == null || Expression.truth(where.evaluate(row)) == true }
                .map { row -> Result(selectResults.map { it.value(row) }) }
        )
    }
}

class Select internal constructor(selectResults: List<SelectResult>) : Query(selectResults, null, null) {
    fun from(dataSource: DataSource) = From(selectResults, dataSource.database)
}

class From internal constructor(selectResults: List<SelectResult>, database: Database) : Query(selectResults, database, null) {
    fun where(expression: Expression) = Where(selectResults, database!!, expression)
}

class Where internal constructor(selectResults: List<SelectResult>, database: Database, where: Expression) :
    Query(selectResults, database, where)

object QueryBuilder {
    @JvmStatic
    fun select(vararg results: SelectResult) = Select(results.toList())
}

class DataSource private constructor(internal val database: Database) {
    companion object {
        @JvmStatic
        fun database(database: Database) = DataSource(database)
    }
}

class SelectResult private constructor(internal val value: (Row) -> Any?) {
    companion object {
        /** The whole document, as a dictionary of its properties. */
        @JvmStatic
        fun all() = SelectResult { it.content }

        @JvmStatic
        fun expression(expression: Expression) = SelectResult { expression.evaluate(it) }
    }
}

class ResultSet internal constructor(private var remaining: List<Result>) {
    /** The results not yet read; a second call gets none, as in the library. */
    fun allResults(): List<Result> = remaining.also { remaining = listOf() }
}

class Result internal constructor(private val values: List<Any?>) {
    /** The row's columns in select order; dictionaries and arrays come as copies. */
    fun toList(): List<Any?> = values.map { documentValue(it) }
}
