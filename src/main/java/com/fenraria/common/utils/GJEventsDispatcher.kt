/*
 * Keeps a set of callbacks and, on dispatch, runs a snapshot of them on the main dispatcher.
 * Registering the same lambda instance twice stores it only once.
 */
package com.fenraria.common.utils

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

@Deprecated(
    "use LiveData objects, instead",
)
open class GJEventsDispatcher {
	private val onEventBlocks = mutableSetOf<() -> Unit>()
	internal val notifyRegisteredBlocks: () -> Unit = { dispatchEventNowAsync() }

	open fun dispatchEventNowAsync() {
		// Because blocks run from a copy, registering or unregistering a block does not change a
		// run that is already pending.
		val blocksSnapshot = onEventBlocks.toSet()
		MainScope().launch { blocksSnapshot.forEach { it() } }
	}

	open fun register(block: () -> Unit) {
		onEventBlocks.add(block)
	}

	open fun unregister(block: () -> Unit) {
		onEventBlocks.remove(block)
	}

	fun clear() {
		onEventBlocks.clear()
	}
}
