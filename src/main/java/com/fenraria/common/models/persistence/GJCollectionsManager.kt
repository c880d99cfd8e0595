package com.fenraria.common.models.persistence

import android.content.Context
import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.Database
import com.couchbase.lite.DatabaseConfiguration
import com.fenraria.common.models.common.GJModel

/*
 * Opens the database that holds the models of this class.
 */
@Throws(CouchbaseLiteException::class)
private fun <T : GJModel> Class<in T>.newDatabase(
  context: Context
): Database {

  val databaseName = this.databaseName

  // The first open is caught so that a failure leads to the wipe-and-recreate path instead of
  // propagating.
  val attempt = kotlin.runCatching {

    Database(
      databaseName,
      DatabaseConfiguration()
    )
  }

  return if(attempt.exceptionOrNull() != null) {

    /*
    Opening failed: every file in the files directory whose name contains this class's simple name
    is deleted, and the database is created again.
     */
    val foundDatabaseDirectories = context.filesDir?.listFiles()?.filter { directoryFile ->
      directoryFile.name.contains(this.simpleName)
    } ?: listOf()

    // Matching is by substring, so any file whose name merely contains this simple name is deleted
    // as well.
    foundDatabaseDirectories.forEach {
      it.deleteRecursively()
    }

    // This second open is not caught; its exception reaches the caller, as @Throws declares.
    val newDatabase = Database(
      this.databaseName,
      DatabaseConfiguration()
    )

    newDatabase
  }
  else {
    attempt.getOrThrow()
  }
}

private val Collection<Boolean>.trues: Collection<Boolean>
  get() = filter {
    it
  }

private val Sequence<Boolean>.trues: Sequence<Boolean>
  get() = filter {
    it
  }

/**
 * For example, class GJUser gives "FenraRia.db.2.GJUser".
 */
private val <T : GJModel> Class<in T>.databaseName
  get() = "${GJCollectionsManager.firstComponentDatabaseName}.${this.simpleName}"

/*
First component of the name of every collection database.
 */
private val GJCollectionsManager.firstComponentDatabaseName
  get() = "FenraRia.db.2"
