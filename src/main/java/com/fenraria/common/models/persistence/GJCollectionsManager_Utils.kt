/*
 * Small helpers over Couchbase Lite used by the collections manager: query builders that select
 * document ids or whole documents, wrappers that turn missing ids, missing documents and thrown
 * exceptions into null or false, and AND/OR folds over success flags. Saves and deletes use
 * last-write-wins, so a conflicting change is overwritten rather than failing.
 */
package com.fenraria.common.models.persistence

import com.couchbase.lite.ConcurrencyControl
import com.couchbase.lite.DataSource
import com.couchbase.lite.Database
import com.couchbase.lite.Document
import com.couchbase.lite.Expression
import com.couchbase.lite.From
import com.couchbase.lite.Meta
import com.couchbase.lite.MutableDocument
import com.couchbase.lite.Query
import com.couchbase.lite.QueryBuilder
import com.couchbase.lite.SelectResult
import com.fenraria.common.models.common.maps.GJMap

/**
 * Utility functions
 */

fun selectAllIdsQueryFrom(database: Database): Query = QueryBuilder.select(
  SelectResult.expression(Meta.id)
).from(DataSource.database(database))

fun selectAllQueryFrom(database: Database): Query = QueryBuilder.select(
  SelectResult.all()
).from(DataSource.database(database))

/**
 * True when no false is present, so an empty collection gives true.
 */
fun Collection<Boolean>.doAND() = find {
  it == false
} == null

fun Collection<Boolean>.doOR() = find {
  it == true
} != null

fun Database.safeGetDocument(localId: String?) = localId?.let { id ->
  getDocument(id)
}

fun Database.safeDelete(localId: String?) = safeGetDocument(localId)?.deleteFrom(
  database = this
) ?: false

fun MutableDocument.addFrom(map: GJMap): MutableDocument {

  map.forEach { (key, value) ->
    setValue(key, value)
  }

  return this
}

fun MutableDocument.saveTo(database: Database): Boolean {

  // A document with an empty id is not saved and counts as a failure.
  if(id.isEmpty()) {
    return false
  }

  return database.save(
    this,
    ConcurrencyControl.LAST_WRITE_WINS
  )
}

/**
 * @return [Boolean] for whether the document was deleted successfully (does not return true if document isn't found)
 */
fun Document.deleteFrom(database: Database) = try {

  database.delete(
    this,
    ConcurrencyControl.LAST_WRITE_WINS
  )

} catch (e: Exception) {

  false
}

/**
 * Any exception becomes null, which callers treat as no rows.
 */
fun Query.safeExecute() = try {
  execute()
}
catch(e: Exception) {
  null
}

/**
 * A query that isn't a From is returned unchanged and the expression is dropped.
 */
fun Query.withWhereExpression(whereExpression: Expression?): Query = whereExpression?.let {
  (this as? From)?.where(whereExpression)
} ?: this

/**
 * Runs block with this database inside Couchbase Lite's batch, so its changes are committed
 * together.
 */
fun Database.inBatch(
  block: (Database) -> Unit
) = inBatch { block(this) }

/**
 * Filtering and query stuff
 */

fun getAsPropertyExpression(string: String): Expression
  = Expression.property(string)

fun String.getAsExpression(): Expression
  = Expression.string(this)

/**
 * On a lazy sequence, stopping at the first false also stops later elements from being evaluated.
 */
fun Sequence<Boolean>.doAND() = find {
  it == false
} == null

fun Sequence<Boolean>.doOR() = find {
  it == true
} != null
