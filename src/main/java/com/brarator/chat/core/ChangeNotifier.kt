package com.brarator.chat.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * In-process change stream. Every repository write advances a monotonic
 * counter and emits it on [changes]; UI observers collect this
 * flow to refresh without polling the whole dataset.
 *
 * Kept free of repository semantics so it can be driven by any store mutation.
 */
interface ChangeNotifier {
    /** Current change version. */
    val current: Long

    /** Advance the counter and emit it; returns the new version. */
    fun advance(): Long

    /** Stream of change versions. */
    val changes: Flow<Long>

    /** Suspends until the version has moved past [version]. */
    suspend fun awaitNext(version: Long) {
        changes.first { it > version }
    }
}
