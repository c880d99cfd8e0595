/*
 * Declares a collections manager's contract: suspending count, read, create-or-update and delete
 * of GJModel instances by class, plus setting expiration on written models. Reads and counts take
 * an optional query and an optional in-memory filter on built models. It also takes on the
 * preparation and logout-use-case roles of its two parent interfaces.
 */
package com.fenraria.common.models.persistence

import com.fenraria.common.models.common.GJModel
import com.fenraria.common.utils.interfaces.GJLogoutUseCaseEmitter
import com.fenraria.common.utils.interfaces.GJPreparable

/**
 * Defines requirements for an object that is meant to represent a collections manager.
 */
interface GJAbstractCollectionsManager: GJPreparable, GJLogoutUseCaseEmitter {

  /**
   * Marker type with no members; GJCollectionsManager.Query implements it.
   */
  interface AbstractQuery

  /**
   * The query parameters here and below are typed as the concrete GJCollectionsManager.Query, not
   * AbstractQuery.
   */
  suspend fun <T : GJModel> count(
    clazz: Class<in T>,
    query: GJCollectionsManager.Query? = null,
    filter: ((T) -> Boolean)? = null
  ): Int

  suspend fun <T : GJModel> suspendableCreateOrUpdate(
    models: Map<String, T>
  ) : Boolean

  suspend fun <T : GJModel> suspendableReadSequence(
    clazz: Class<in T>,
    query: GJCollectionsManager.Query? = null,
    filter: ((T) -> Boolean)? = null
  ): Sequence<T>

  suspend fun <T : GJModel> suspendableDelete(
    clazz: Class<in T>,
    query: GJCollectionsManager.Query? = null
  ): Boolean

  suspend fun <T : GJModel> suspendableDeleteDocumentWithId(
    clazz: Class<in T>,
    documentId: String,
  ): Boolean

  suspend fun <T : GJModel> setExpirationDate(
    models: Map<String, T>
  )
}
