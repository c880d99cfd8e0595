// Stands in for Couchbase Lite 3 (com.couchbase.lite: CouchbaseLite, DatabaseConfiguration, ConcurrencyControl,
// CouchbaseLiteException), which no registry here serves: the library's entry points for the in-memory store in
// Database.kt.
package com.couchbase.lite

import android.content.Context

object CouchbaseLite {

    @Volatile
    internal var initialized = false

    /** Must run before any Database is opened, as in the library. */
    @JvmStatic
    fun init(context: Context) {
        initialized = true
    }
}

/** Documents live in memory for the life of the process, so there is nothing to configure. */
class DatabaseConfiguration

enum class ConcurrencyControl { LAST_WRITE_WINS, FAIL_ON_CONFLICT }

class CouchbaseLiteException(message: String, cause: Throwable? = null) : Exception(message, cause)
