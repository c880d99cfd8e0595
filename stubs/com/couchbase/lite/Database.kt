// Stands in for Couchbase Lite 3's Database (com.couchbase.lite, not served here): an in-memory document store.
// Documents live by database name for the life of the process: opening the same name again sees them, delete()
// drops them. Writes inside inBatch are one transaction (undone if the batch throws), and change listeners hear of
// the changed ids once the write (or the outermost batch) is over, on the writing thread.
package com.couchbase.lite

import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

fun interface DatabaseChangeListener {
    fun changed(change: DatabaseChange)
}

class DatabaseChange internal constructor(val database: Database, val documentIDs: List<String>)

fun interface UnitOfWork {
    fun run()
}

class Database(val name: String, config: DatabaseConfiguration) {

    internal class Revision(val content: Map<String, Any?>, val sequence: Long)

    internal class Store {
        val lock = ReentrantLock()
        val documents = HashMap<String, Revision>()
        val expirations = HashMap<String, Long>()
        val listeners = CopyOnWriteArrayList<Pair<Database, DatabaseChangeListener>>()
        val pendingChanges = LinkedHashSet<String>()
        var lastSequence = 0L
    }

    private val store: Store
    @Volatile
    private var deleted = false

    init {
        check(CouchbaseLite.initialized) { "CouchbaseLite.init(context) must be called before opening a database" }
        require(name.isNotEmpty()) { "A database needs a name" }
        store = synchronized(stores) { stores.getOrPut(name) { Store() } }
    }

    fun addChangeListener(listener: DatabaseChangeListener) {
        store.listeners.add(this to listener)
    }

    fun getDocument(id: String): Document? = access {
        documents[id]?.let { Document(id, it.content, it.sequence) }
    }

    /** With FAIL_ON_CONFLICT the save fails (false) when the stored revision is not the one the document was read at. */
    fun save(document: MutableDocument, concurrencyControl: ConcurrencyControl): Boolean = access {
        if (concurrencyControl == ConcurrencyControl.FAIL_ON_CONFLICT && documents[document.id]?.sequence != document.sequence) {
            return@access false
        }
        documents[document.id] = Revision(LinkedHashMap(document.content), ++lastSequence)
        document.sequence = lastSequence
        pendingChanges.add(document.id)
        true
    }

    fun delete(document: Document, concurrencyControl: ConcurrencyControl): Boolean = access {
        val stored = documents[document.id] ?: throw CouchbaseLiteException("Document ${document.id} not found")
        if (concurrencyControl == ConcurrencyControl.FAIL_ON_CONFLICT && stored.sequence != document.sequence) {
            return@access false
        }
        documents.remove(document.id)
        expirations.remove(document.id)
        pendingChanges.add(document.id)
        true
    }

    /** The document is purged once the date has passed; null clears the expiration. */
    fun setDocumentExpiration(id: String, expiration: Date?): Unit = access {
        if (id !in documents) throw CouchbaseLiteException("Document $id not found")
        if (expiration == null) expirations.remove(id) else expirations[id] = expiration.time
    }

    /** Purges the expired documents (memory has nothing else to compact). */
    fun compact(): Unit = access { }

    fun inBatch(work: UnitOfWork): Unit = access {
        val before = if (lock.holdCount == 1) HashMap(documents) to HashMap(expirations) else null
        try {
            work.run()
        } catch (e: Throwable) {
            before?.let { (documents0, expirations0) ->
                documents.clear(); documents.putAll(documents0)
                expirations.clear(); expirations.putAll(expirations0)
                pendingChanges.clear()
            }
            throw e
        }
    }

    /** Drops the database and its documents; a later open of the same name starts empty. */
    fun delete() {
        synchronized(stores) { stores.remove(name, store) }
        deleted = true
    }

    /** The documents, by id, for a query. */
    internal fun rows(): List<Row> = access {
        documents.toSortedMap().map { (id, revision) -> Row(id, revision.content) }
    }

    /**
     * Runs block under the store's lock after purging expired documents; once the outermost call is over, the
     * listeners of every open instance of this database hear of the changed ids.
     */
    private fun <T> access(block: Store.() -> T): T {
        check(!deleted) { "Database $name was deleted" }
        var changes = listOf<String>()
        store.lock.lock()
        try {
            val now = System.currentTimeMillis()
            store.expirations.filterValues { it <= now }.keys.forEach {
                store.documents.remove(it); store.expirations.remove(it); store.pendingChanges.add(it)
            }
            return store.block()
        } finally {
            if (store.lock.holdCount == 1) changes = store.pendingChanges.toList().also { store.pendingChanges.clear() }
            store.lock.unlock()
            if (changes.isNotEmpty()) {
                store.listeners.forEach { (database, listener) -> listener.changed(DatabaseChange(database, changes)) }
            }
        }
    }

    private companion object {
        val stores = HashMap<String, Store>()
    }
}
