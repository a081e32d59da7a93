/*
 * Decides, from a caller-supplied clock and counters, whether a STUN round should run now, and
 * judges whether reflected addresses agree. decide checks demand first, then failure backoff
 * through backoff, then hourly freshness, then the unreached cadence. A negative timestamp means
 * that event has never happened. verdict compares answers collected from several servers.
 */
package com.brarator.net

import java.net.InetSocketAddress

/**
 * The complete STUN scheduling decision, as one pure function over injected time. Callers pass their own clock,
 * so tests drive it with fabricated instants.
 *
 * Quiet steady state produces one round per hour: the hourly freshness check is satisfied by that same round.
 * Unreached only matters while the profile is active; an inactive profile only gets the hourly round.
 */
object StunPolicy {
    /** Steady-state freshness target. */
    const val HourlyMs = 3_600_000L
    /** Demand has a floor so repeated promotions cannot spin STUN work in a tight loop. */
    const val DemandSpacingMs = 2_000L
    /** After a failed round, a demanded refresh waits at least this long; demand skips failure backoff. */
    const val DemandAfterFailureMs = 60_000L
    /** The first failure backoff; each further consecutive failure doubles it. */
    const val FirstBackoffMs = 5_000L
    /** The ceiling failure backoff grows toward. */
    const val MaxBackoffMs = 300_000L
    /** While unreached, at most one round every this long. */
    const val UnreachedEveryMs = 600_000L

    fun decide(
        nowMs: Long,
        lastRoundAt: Long,
        lastSuccessAt: Long,
        failures: Int,
        activeProfile: Boolean,
        unreached: Boolean,
        demand: Boolean,
    ): StunReason {
        // With no previous round, sinceRound saturates to Long.MAX_VALUE, so every spacing check
        // below passes.
        val never = lastRoundAt < 0L
        val sinceRound = if (never) Long.MAX_VALUE else nowMs - lastRoundAt
        if (demand) {
            if (sinceRound < DemandSpacingMs) return StunReason.None
            // Demand ignores the backoff ladder but waits a flat minute after failures, e.g.
            // failures=3, round 30 s ago gives None though backoff(3) is only 20 s.
            if (failures > 0 && sinceRound < DemandAfterFailureMs) return StunReason.None
            return StunReason.Demand
        }
        // For example, failures=2 gives a 10 s backoff, so a round 8 s ago yields None.
        if (sinceRound < backoff(failures)) return StunReason.None
        val hourlyDue = lastSuccessAt < 0L || nowMs - lastSuccessAt >= HourlyMs
        if (!activeProfile) {
            // An inactive profile also needs its last round an hour old, so failed rounds repeat
            // no faster than hourly.
            return if (hourlyDue && sinceRound >= HourlyMs) {
                if (never) StunReason.Startup else StunReason.Hourly
            } else StunReason.None
        }
        if (hourlyDue) return if (never) StunReason.Startup else StunReason.Hourly
        // Reached only when the success is fresh, so Unreached never outranks Hourly.
        if (unreached && sinceRound >= UnreachedEveryMs) return StunReason.Unreached
        return StunReason.None
    }

    /** Exponential failure backoff, capped: 5, 10, 20, … 300 seconds. */
    fun backoff(failures: Int): Long {
        if (failures <= 0) return 0L
        // Capping the shift keeps it far from overflow; failures=7 gives 5_000 shl 6 = 320_000,
        // clamped to 300_000.
        val shift = minOf(failures - 1, 16)
        return minOf(MaxBackoffMs, FirstBackoffMs shl shift)
    }

    /** Mapping verdict: independent when at least two answers all agree on address and port. */
    fun verdict(answers: List<InetSocketAddress>): StunMapping {
        // Agreement needs at least two answers to mean anything.
        if (answers.size < 2) return StunMapping.Unknown
        val first = answers[0]
        return if (answers.all { it.address == first.address && it.port == first.port }) {
            StunMapping.Independent
        } else {
            StunMapping.Dependent
        }
    }
}
