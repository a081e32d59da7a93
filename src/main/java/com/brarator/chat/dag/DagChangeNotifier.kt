package com.brarator.chat.dag

import com.brarator.chat.core.ChangeNotifier
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * The in-process [ChangeNotifier] for Dag: an atomic version + a `SharedFlow`
 * that wakes *current* observers on every advance. `replay = 1` so the latest
 * value is never lost to an immediate collector.
 */
class DagChangeNotifier : ChangeNotifier {
    private val seq = AtomicLong(0)
    /**
     * With one extra slot and DROP_OLDEST, tryEmit never fails or suspends. Slow collectors may
     * skip versions but still receive the latest.
     */
    private val signal = MutableSharedFlow<Long>(replay = 1, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val current: Long get() = seq.get()
    /**
     * The version is bumped before emitting, so a collector woken by n reads current >= n.
     */
    override fun advance(): Long { val next = seq.incrementAndGet(); signal.tryEmit(next); return next }
    override val changes: Flow<Long> get() = signal.asSharedFlow()
}
