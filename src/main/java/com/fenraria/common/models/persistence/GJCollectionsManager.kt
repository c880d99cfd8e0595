/*
 * Keeps one Couchbase Lite database per indexed model class and runs suspending CRUD on them,
 * storing each model as a document built from its map form. prepareWith must run first: it
 * initialises Couchbase Lite, opens or rebuilds the databases into collections and attaches change
 * listeners. Until then no class finds a database, so reads are empty, counts are 0 and non-empty
 * writes and deletes return false. Reads select whole documents, wrap each in a GJMap, build the
 * model through the class's map constructor, then apply the optional filter. Database changes are
 * forwarded on the main dispatcher to blocks registered by class simple name, and logout deletes
 * every document in every collection.
 */
package com.fenraria.common.models.persistence

import android.content.Context
import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.Database
import com.couchbase.lite.DatabaseConfiguration
import com.fenraria.common.models.common.GJModel
import com.couchbase.lite.CouchbaseLite
import com.couchbase.lite.DatabaseChange
import com.couchbase.lite.MutableDocument
import com.fenraria.common.models.bannerModels.GJBannerModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.append
import com.fenraria.common.models.common.maps.chainabledRemove
import com.fenraria.common.models.common.maps.getMapConstructor
import com.fenraria.common.models.couponPreferences.GJCouponPreference
import com.fenraria.common.models.couponPreferences.GJSelectableCouponPreference
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.faq.GJFAQContent
import com.fenraria.common.models.receipts.GJInitialisableReceipt
import com.fenraria.common.models.receipts.GJInitialisedReceipt
import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.models.stores.GJStore
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.GJTimeUtils
import com.fenraria.common.utils.liveData.GJLiveDataDispatcher
import com.fenraria.common.utils.toSingularOrPlural
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * Opens the database that holds the models of this class.
 */
@Throws(CouchbaseLiteException::class)
private fun <T : GJModel> Class<in T>.newDatabase(
  context: Context
): Database {

  val databaseName = this.databaseName

  // runCatching captures a failure to open, so the fallback below can wipe and recreate; the
  // second open is not wrapped, so if it also fails the exception reaches prepareWith.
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

    // Matching is by substring of the file name, so databases of this class under any first
    // component, and any other file containing the simple name, are removed with all their
    // contents.
    foundDatabaseDirectories.forEach {
      it.deleteRecursively()
    }

    val newDatabase = Database(
      this.databaseName,
      DatabaseConfiguration()
    )

    newDatabase
  }
  else {
    // Reached only when opening succeeded, so getOrThrow returns the database.
    attempt.getOrThrow()
  }
}

/**
 * Keeps only the true entries; its size is the success count in the delete log.
 */
private val Collection<Boolean>.trues: Collection<Boolean>
  get() = filter {
    it
  }

/**
 * Sequence counterpart of the property above.
 */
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

/**
 * Being an object, the database map and the registered blocks are shared by every caller in the
 * process.
 */
object GJCollectionsManager : GJAbstractCollectionsManager {

    /**
     * Only these classes get a database; any other class resolves to null in databaseForClass
     * unless mapped below.
     */
    private val indexedClasses = listOf(
        GJCoupon::class.java,
        GJShop::class.java,
        GJStore::class.java,
        GJSelectableCouponPreference::class.java,
        GJReceipt::class.java,
        GJBannerModel::class.java,
        GJFAQContent::class.java
    )

    /**
     * Lets the two receipt subclasses use the GJReceipt database, because databaseForClass falls
     * back to this map when the exact class has no entry.
     */
    private val compatibleIndexedClasses = mapOf(
        GJInitialisableReceipt::class.java to GJReceipt::class.java,
        GJInitialisedReceipt::class.java to GJReceipt::class.java
    )

    /**
     * Pairs a named query kind with optional values; its native WHERE expression comes from
     * couchbaseNativeExpression, and a null query means no WHERE clause.
     */
    class Query(
        val type: Type,
        val data: Collection<*>? = null
    ) : GJAbstractCollectionsManager.AbstractQuery {

        // explain, when set, is appended in quotes to the READ log message.
        enum class Type(
            private val modelClass: Class<*>,
            val explain: String? = null
        ) {
            StoresThatBelongToShopWithIds(GJStore::class.java),
            StoresWithIdEqualsToId(GJStore::class.java),
            ShopsWithIdEqualsToId(GJShop::class.java),
            CouponPreferencesWhichAreSelected(GJCouponPreference::class.java),
            CouponWithJoinedIdEqualsToId(GJCoupon::class.java),
            CouponsWithIdNotEqualsToIds(GJCoupon::class.java),
            ReceiptsWithNoRemoteId(
                GJReceipt::class.java,
                "Receipts which id is missing or null"
            ),
            ReceiptsWithRemoteId(
                GJReceipt::class.java,
                "Receipts which id isn't null or missing and greater then 0"
            ),
            ReceiptsWhichAreAcceptedAndPaidReceipt(GJReceipt::class.java),
            ReceiptWithRemoteIdEqualsToId(GJReceipt::class.java),
            ReceiptWithLocalIdEqualsToString(GJReceipt::class.java),
        }


    }

    //------------------------------Initialization-------------------------------

    override fun prepareWith(context: Context) {
        // Couchbase Lite must be initialised before the databases below are opened.
        CouchbaseLite.init(context.applicationContext)

        // A database that fails to open is wiped and recreated by newDatabase, so that class's
        // stored documents are lost.
        collections = indexedClasses
            .map { it to it.newDatabase(context.applicationContext) }
            .toMap()

        // The listener reports changes under the indexed class, so compatible subclasses are
        // notified under GJReceipt's simple name, not their own.
        collections.forEach { collection ->
            collection.value.compact()
            collection.value.addChangeListener { change ->
                notifyOnChange(collection.key, change)
            }
        }

        log {
            "Created ${collections.size.toSingularOrPlural(
                "collection"
            )} for all indexed classes!"
        }
    }

    /**
     * Filled only by prepareWith; while empty every operation finds no database.
     */
    internal var collections: Map<Class<*>, Database> = mapOf()

    private fun notifyOnChange(
        clazz: Class<*>,
        change: DatabaseChange
    ) {
        log { "${clazz.simpleName} collection changed! (ids involved: ${change.documentIDs.joinToString()})" }
        // Blocks run in a new coroutine on the main dispatcher, and the list is looked up when
        // that coroutine runs, not when the change happened.
        MainScope().launch {
            onChangeBlocks[clazz.simpleName]?.forEach { it.invoke() }
        }
    }

    /**
     * Exact class first, then the compatibility map: GJInitialisedReceipt has no entry in
     * collections, maps to GJReceipt and gets that database; any other unknown class yields null.
     */
    private fun databaseForClass(clazz: Class<*>): Database? {
        return collections[clazz]
            ?: compatibleIndexedClasses[clazz]?.let {
                collections[it]
            }
    }

    //------------------------------Use Cases-------------------------------

    override val logoutUseCase: GJSuspendableUseCase
        get() = object : GJSuspendableUseCase() {

            // Stays false until execute has finished.
            private var mIsSuccessful: Boolean = false
            override val isSuccessful: Boolean get() {
                return mIsSuccessful
            }

            // The deletion runs on the preferred dispatcher and execute waits for it, so
            // mIsSuccessful is set before execute returns.
            override suspend fun execute(context: Context?) {
                // map is eager, so every class is cleared even after one fails; with no
                // collections the empty list makes doAND true.
                withContext(preferredDispatcher) {
                    // Combined with doAND, like the CRUD operations below.
                    mIsSuccessful = collections.keys.map {
                        deleteAllIn(it)
                    }.doAND()
                }
            }

        }

    //------------------------------Custom operations-------------------------------

    private fun deleteAllIn(clazz: Class<*>): Boolean {
        // Stays false when the class has no database.
        var result = false
        databaseForClass(clazz)?.let { db ->
            db.inBatch { database ->

                val results = (
                    selectAllIdsQueryFrom(database)
                ).safeExecute()
                    ?.allResults()
                    ?.mapNotNull { it.toList() }
                    ?.flatten()
                    ?.mapNotNull { it as? String }
                    ?: listOf()

                log { "Going to delete ${results.size} entries from ${database.name}" }
                // Each id is fetched again and deleted; an id whose document is gone counts as
                // false, and every id is attempted because the list is eager.
                val deleteResults = results.map { database.safeDelete(it) }
                log { "Deleted ${deleteResults.trues.size} of ${deleteResults.size}  entries from ${database.name}" }

                // True only when every delete succeeded; no documents at all gives true.
                result = deleteResults.doAND()
            }
        }
        return result
    }

    /**
     * Keyed by class simple name; each change stores a new list copy, so a list being iterated by
     * a notification is not altered.
     */
    private val onChangeBlocks: MutableMap<String, List<() -> Unit>> = mutableMapOf()

    fun registerOnUpdate(
        clazz: String,
        dispatcher: GJLiveDataDispatcher<*>
    ) {
        // The name must match the simple name of the indexed class, e.g. "GJReceipt" for receipt
        // subclasses, or the block never fires.
        registerOnUpdateBlock(clazz, dispatcher.notifyRegisteredBlocks)
    }

    fun registerOnUpdateBlock(
        clazz: String,
        block: () -> Unit
    ) {
        onChangeBlocks[clazz] =
            (onChangeBlocks[clazz]?.toMutableList() ?: mutableListOf()).append(block)
    }

    fun unregisterOnUpdateBlock(
        block: () -> Unit
    ) {
        // The block is removed from every class's list because the caller doesn't say which class
        // it was registered under; keys left with empty lists stay in the map.
        onChangeBlocks.keys.toSet().forEach {
            onChangeBlocks[it] = (onChangeBlocks[it]?.toMutableList() ?: mutableListOf()).chainabledRemove(block)
        }
    }

    //------------------------------Collections CRUD-------------------------------

    override suspend fun <T : GJModel> count(
        clazz: Class<in T>,
        query: Query?,
        filter: ((T) -> Boolean)?
    ): Int = withContext(Dispatchers.IO) {

        val database = databaseForClass(clazz)

        // No database means a count of 0, not an error.
        if (database == null) return@withContext 0

        // Whole documents are read and built into models just to count them, since the filter
        // works on model instances.
        val rows = (
            selectAllQueryFrom(database).withWhereExpression(
                query?.couchbaseNativeExpression
            )
        ).safeExecute()

        // SelectResult.all puts each document as one dictionary in the row, so the first element
        // is the document map; a failed query, a null map constructor or a failed cast leaves rows
        // out, e.g. a class without a map constructor counts 0.
        return@withContext rows?.allResults()?.asSequence()
            ?.mapNotNull { it.toList().firstOrNull() as? Map<String, Any> }
            ?.map { GJMap(it) }
            ?.mapNotNull { clazz.getMapConstructor()?.newInstance(it) as? T }
            ?.let { if (filter == null) it else it.filter(filter) }
            ?.count()
            ?: 0
    }

    override suspend fun <T : GJModel> suspendableReadSequence(
        clazz: Class<in T>,
        query: Query?,
        filter: ((T) -> Boolean)?
    ): Sequence<T> = withContext(Dispatchers.IO) {

        // Nanosecond start used only for the timing log.
        val startTime = System.nanoTime()

        val database = databaseForClass(clazz) ?: run {

            log {
                "The READ on ${clazz.simpleName} will NOT be performed because no collection is found for this class"
            }

            return@withContext emptySequence()
        }

        val rows = (
            selectAllQueryFrom(database).withWhereExpression(
                query?.couchbaseNativeExpression
            )
        ).safeExecute()

        // The sequence is lazy over the fetched results: model building and the filter run each
        // time the caller iterates, possibly outside the IO dispatcher, so the timing log covers
        // only the query.
        val result = rows?.allResults()?.asSequence()
            ?.mapNotNull { it.toList().firstOrNull() as? Map<String, Any> }
            ?.map { GJMap(it) }
            ?.mapNotNull { clazz.getMapConstructor()?.newInstance(it) as? T }
            ?.let { if (filter == null) it else it.filter(filter) }
            ?: emptySequence()

        log {
            "Performed READ on ${clazz.simpleName}" +
                    " collection in ${GJTimeUtils.elapsedSecondsStringFrom(
                        startTime
                    )}${query?.type?.explain?.let { "(\"$it\")" }}"
        }

        return@withContext result
    }

    /**
     * Map keys are document ids; the database is chosen by the class of the first value, so all
     * values must belong to the same database.
     */
    override suspend fun <T : GJModel> suspendableCreateOrUpdate(map: Map<String, T>): Boolean {
        return withContext(Dispatchers.IO) {

            warning(map.toString())

            // An empty map counts as success with nothing written.
            if (map.isEmpty()) {
                warning(
                    "Empty collection given, so no actions on Collections."
                )
                return@withContext true
            }

            databaseForClass(map.values.first().javaClass).let {
                if (it == null) {
                    error(
                        "No collection found for ${map.values.first().javaClass.simpleName}"
                    )
                    return@withContext false
                }
                var success = true
                // All saves share one batch; map is eager so every entry is attempted after a
                // failure, and success is true only if each saveTo returned true.
                it.inBatch { db ->
                    success = (
                        map.map { entry ->
                            val doc = db.safeGetDocument(entry.key)
                                ?.toMutable() // If any document with that id exists, get it
                                ?: MutableDocument(entry.key) // else create a new one

                            // Keys the stored document has but the model no longer has are
                            // removed.
                            if (doc.keys.any { it !in entry.value.toMap.keys }) {
                                val keysToRemove = doc.keys - entry.value.toMap.keys
                                error("Removing $keysToRemove")
                                keysToRemove.forEach { doc.remove(it) }
                            }
                            // addFrom then writes every model key, so the saved document matches
                            // the model's map: stored {a,b,c} and model {a,b} leaves {a,b} with
                            // the model's values.
                            doc.addFrom(entry.value.toMap).saveTo(db)
                        }
                    ).doAND()
                }
                // Checks the fully qualified class name of the first value and runs in a separate
                // batch after the saves, whether or not they succeeded.
                if (map.values.first().javaClass.name.contains("GJCoupon")) {
                    setExpirationDate(map)
                }
                log("Performed CREATE or UPDATE on ${map.values.first().javaClass.simpleName}")
                return@withContext success
            }
        }
    }

    /**
     * The map must be non-empty, since first() on an empty map throws NoSuchElementException.
     */
    override suspend fun <T : GJModel> setExpirationDate(map: Map<String, T>) {

        return withContext(Dispatchers.IO) {
            databaseForClass(map.values.first().javaClass).let {
                if (it == null) {
                    error(
                        "No collection found for ${map.values.first().javaClass.simpleName}"
                    )
                    return@withContext
                }
                it.inBatch { db ->
                    map.forEach { entry ->
                        runCatching {
                            // A value that isn't a GJCoupon gives a null date, which clears any
                            // expiration; runCatching swallows a failure for one document so the
                            // rest are still processed and the caller is not told.
                            db.setDocumentExpiration(
                                entry.key,
                                (entry.value as? GJCoupon)?.expireDate
                            )
                        }
                    }
                }
            }
        }
    }

    override suspend fun <T : GJModel> suspendableDelete(
        clazz: Class<in T>,
        query: Query?
    ): Boolean = withContext(Dispatchers.IO) {

        // False when the class has no database.
        var success = false
        databaseForClass(clazz)?.let { db ->

            db.inBatch { database ->
                val documentsToDelete = (
                    selectAllIdsQueryFrom(database)
                        .withWhereExpression(
                            query?.couchbaseNativeExpression
                        )
                ).safeExecute()?.allResults()
                    ?.asSequence()
                    ?.mapNotNull { it.toList() }
                    ?.mapNotNull { it.firstOrNull() as? String }
                    ?.mapNotNull { database.safeGetDocument(it) }
                    ?: emptySequence()

                log { "Going to delete ${documentsToDelete.count()} entries from ${database.name}" }
                // Both sequences are lazy and the log blocks are never run, so deletion happens as
                // doAND walks results, and doAND stops at the first false, leaving later documents
                // in place.
                val results = documentsToDelete.map { it.deleteFrom(database) }
                log { "Deleted ${results.filter { it }.count()} entries from ${database.name}" }

                success = results.doAND()
            }
        }
        success
    }

    override suspend fun <T : GJModel> suspendableDeleteDocumentWithId(
        clazz: Class<in T>,
        documentId: String
    ): Boolean = withContext(Dispatchers.IO) {
        // A missing database or document both yield false, the same as a failed delete.
        var success = false
        databaseForClass(clazz)?.let { db ->
            db.inBatch { database ->
                success = database.safeGetDocument(documentId)?.let {
                    it.deleteFrom(database)
                } ?: false
            }
        }

        if (success) {
            log { "Deleted document with id $documentId" }
        } else {
            error { "Deletion failed for document with id $documentId" }
        }

        return@withContext success
    }
}
