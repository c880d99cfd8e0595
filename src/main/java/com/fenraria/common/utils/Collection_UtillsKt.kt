/*
 * Extension helpers for collections, pairs and triples, several of them suspending and running a
 * function over items concurrently. pFilter, pMaxBy, pGroupBy and chunkedPmap build on pmap, which
 * keeps results in input order. The pair and triple helpers pass the whole tuple to the function
 * and rebuild it with one slot replaced.
 */
package com.fenraria.common.utils

import com.fenraria.common.models.common.maps.GJMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Each item is paired with its verdict so the filter keeps input order, and the result is a List.
 */
suspend fun <A> Iterable<A>.pFilter(f: suspend (A) -> Boolean): Iterable<A> = this
    .pmap { it to f(it) }
    .filter { it.second }
    .pmap { it.first }

suspend fun <A, B> Iterable<A> .pmap(f: suspend (A) -> B): List<B> = coroutineScope {
    // One async per item with no limit on concurrency; a failure in any call cancels the scope and
    // is rethrown.
    map { async { f(it) } }.awaitAll()
}

/**
 * Null for an empty input; f is then called again, one item at a time, until a result equals the
 * max, so f runs up to twice per item.
 */
suspend fun <A, B : Comparable<B>> Iterable<A>.pMaxBy(f: suspend (A) -> B) =
    pmap(f).maxOrNull()?.let { max ->
        firstOrNull { f(it) == max }
    }

suspend fun <T, K> Iterable<T>.pGroupBy(f: suspend (T) -> K) = this
    .pmap { f(it) to it }
    .groupBy({ it.first }, { it.second })

fun <T, S> Collection<Map.Entry<T, S>>.getToPairs(): Collection<Pair<T, S>> = map { it.key to it.value }

fun <T, S> Map<T, S>.getPairs() = entries.getToPairs()

fun <R> Iterable<*>.filterIsNotInstance(klass: Class<R>) = filterNot {
    klass.isInstance(it)
}

fun Collection<Map<*, *>>.getToGJMapList() =
    map { it.toGJMap }

val Map<*, *>.toGJMap get() = GJMap(this)

fun <A> Collection<Pair<A, *>>.getFirstItems(): Collection<A> = map { it.first }

fun <B> Collection<Pair<*, B>>.getSecondsItems(): Collection<B> = map { it.second }

fun <A, B, C> Pair<A, B>.replaceFirstWith(function: (Pair<A, B>) -> C) = function.invoke(this) to second

fun <A, B, C> Pair<A, B>.replaceSecondWith(function: (Pair<A, B>) -> C) = first to function.invoke(this)

fun <A, B, C, D> Triple<A, B, C>.replaceFirstWith(function: (Triple<A, B, C>) -> D) = Triple(function.invoke(this),
    second, third)

fun <A, B, C, D> Triple<A, B, C>.replaceSecondWith(function: (Triple<A, B, C>) -> D) = Triple(first, function.invoke(this), third)

fun <A, B, C, D> Triple<A, B, C>.replaceThirdWith(function: (Triple<A, B, C>) -> D) = Triple(first, second,
    function.invoke(this))

fun <A, B, C> Pair<A, B>.toTriple(function: (Pair<A, B>) -> C) = Triple(first, second, function.invoke(this))

fun <A, B> A.toWithAsSecond(function: (A) -> B) = this to function.invoke(this)

fun <A, B, C> Pair<A, B>.combine(combine: (Pair<A, B>) -> C) = combine.invoke(this)

fun <E> Int.asIndexGetOrNullFrom(values: Array<E>) = values.getOrNull(this)

// Chunks are processed one at a time; items within a chunk are mapped in parallel.
suspend fun <A, B> Iterable<A>.chunkedPmap(size: Int, f: suspend (A) -> B): List<B> = withContext(Dispatchers.IO) {
    // One permit lets only one chunk map at a time, though every chunk's async starts at once;
    // size 2 on five items gives chunks of 2, 2 and 1, flattened in chunk order.
    val semaphore = Semaphore(1)

    chunked(size).map { chunk ->
        async {
            semaphore.withPermit {
                chunk.pmap(f)
            }
        }
    }.awaitAll().flatten()
}
