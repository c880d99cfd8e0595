/*
 * The block overloads never call their lambda, so messages passed that way are never built, while
 * the string overloads still build theirs at the call site.
 */
package com.fenraria.common.models.persistence

/**
 * Logging functions (they currently do nothing and return null)
 */

fun GJCollectionsManager.log(message: String): GJCollectionsManager? = null

fun GJCollectionsManager.log(messageBlock: () -> String): GJCollectionsManager? = null

fun GJCollectionsManager.error(message: String): GJCollectionsManager? = null

fun GJCollectionsManager.error(messageBlock: () -> String): GJCollectionsManager? = null

fun GJCollectionsManager.warning(message: String): GJCollectionsManager? = null
