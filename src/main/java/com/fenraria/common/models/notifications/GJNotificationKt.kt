/*
 * Copy-then-modify helpers that return a new LinkedHashSet and leave the receiver unchanged, so
 * duplicates collapse.
 */
package com.fenraria.common.models.notifications

fun <E> Collection<E>.chainableAdd(objectToAdd: E): Collection<E> = toMutableSet().also { it.add(objectToAdd) }

fun <E> Collection<E>.chainableRemove(objectToRemove: E): Collection<E> = toMutableSet().also { it.remove(objectToRemove) }
