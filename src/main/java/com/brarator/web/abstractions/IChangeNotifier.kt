package com.brarator.web.abstractions

/**
 * A monotonically increasing change sequence. Mutations bump it with [advance], and waiters block on it
 * with [waitForChange].
 */
interface IChangeNotifier {
    /** The current sequence value. */
    val current: Long

    /** Bumps the sequence and wakes any blocked [waitForChange]. */
    fun advance(): Long

    /**
     * Blocks up to [timeoutMs] until the sequence moves past [afterSeq].
     *
     * @return `true` if the sequence advanced; `false` on timeout.
     */
    fun waitForChange(afterSeq: Long, timeoutMs: Long): Boolean
}
