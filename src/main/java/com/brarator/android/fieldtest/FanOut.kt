/*
 * Hands each value to every keyed listener. Listeners are kept in a concurrent map, so adding or
 * removing one while a value is being dispatched is safe; a listener that throws does not stop the
 * others.
 */
package com.brarator.android.fieldtest

import java.util.concurrent.ConcurrentHashMap

/** Keyed listeners that all receive every dispatched value; a new listener replaces one under its key. */
class FanOut<T> {
    private val listeners = ConcurrentHashMap<String, (T) -> Unit>()

    val size: Int get() = listeners.size

    fun add(key: String, listener: (T) -> Unit) {
        listeners[key] = listener
    }

    fun remove(key: String) {
        listeners.remove(key)
    }

    fun keys(): List<String> = listeners.keys.sorted()

    fun dispatch(value: T) {
        for (l in listeners.values) runCatching { l(value) }
    }
}
