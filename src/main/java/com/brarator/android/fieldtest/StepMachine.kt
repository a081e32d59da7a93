/*
 * Coordinates two phones at each barrier of a run. decide weighs this phone's section against the
 * peer's last packet and returns Together, Alone or Wait, and timeoutMs supplies the patience that
 * decide measures waitedMs against. A peer packet is only used while its age is within STALE_MS.
 * Past that age, only the timeout can end the wait. Any Wait result means decide has to be called
 * again later with a newer packet or a longer waitedMs.
 */
package com.brarator.android.fieldtest

/**
 * Decides, at each step, whether this phone runs the section together with the other
 * phone, runs it alone, or keeps waiting.
 *
 * The patience is bounded: once it runs out, the section runs alone so that a missing
 * peer never stops the run.
 */
object StepMachine {

    /**
     * The outcome of one step's coordination.
     *
     * [Together]: both phones run the section. [Alone]: this phone runs it without the
     * other. [Wait]: keep waiting and check again with the next packet.
     */
    sealed class Decision {
        class Together(val note: String) : Decision()
        class Alone(val reason: String) : Decision()
        object Wait : Decision()
    }

    /** A Bluetooth note from the peer counts as current only up to this age. */
    const val STALE_MS = 20_000L

    /** Sections that get the long patience once the peer has been seen. */
    const val PEER_SECTIONS = "NCIV6DES"

    /**
     * Decide whether this step runs together with the peer, alone, or not yet.
     *
     * @param order the sections in the order the run takes them.
     * @param mine the section this phone is standing at.
     * @param peer the last word from the peer, or null if nothing was ever heard.
     * @param peerAgeMs how long ago that word arrived, or null if nothing was ever heard.
     * @param waitedMs how long this phone has waited so far.
     * @param timeoutMs the patience for this particular step (see [timeoutMs]).
     */
    fun decide(
        order: String,
        mine: Char,
        peer: StepMsg.Msg?,
        peerAgeMs: Long?,
        waitedMs: Long,
        timeoutMs: Long,
    ): Decision {
        // The range starts at 0, so a negative age also counts as not fresh. An age of 20_000 ms
        // is still fresh, and 20_001 ms is not.
        val fresh = peer != null && peerAgeMs != null && peerAgeMs in 0..STALE_MS
        if (fresh) {
            peer!!
            // The peer reports that it saw this phone ready at this section and started.
            if (peer.together == mine) return Decision.Together("the other phone saw this phone ready and started too")
            // indexOf gives -1 for a letter missing from order. The later-section check below then
            // never fires for it: peerAt -1 is never above mineAt, and mineAt -1 fails the guard.
            val mineAt = order.indexOf(mine)
            val peerAt = order.indexOf(peer.section)
            if (peer.section == mine) when (peer.phase) {
                StepMsg.Phase.READY -> return Decision.Together("both phones were ready")
                StepMsg.Phase.RUNNING ->
                    return Decision.Together("the other phone had already started it (it stopped waiting); joined late")
                StepMsg.Phase.DONE ->
                    return Decision.Alone("peer not in step: the other phone already ran this section without this phone")
                // IDLE at this same section settles nothing, so the later-section check and the
                // timeout below still apply.
                StepMsg.Phase.IDLE -> Unit
            }
            // A peer already at a later section will not come back to this one.
            if (mineAt >= 0 && peerAt > mineAt) {
                return Decision.Alone(
                    "peer not in step: the other phone is already at " + peer.section + " (" + peer.phase.name.lowercase() + ")",
                )
            }
        }
        // The patience has run out: run alone and say where the peer was last seen.
        if (waitedMs >= timeoutMs) {
            // A fresh peer can only reach this point while it is at an earlier section or is IDLE
            // at this one. In that case the text names where it still stands.
            val last = when {
                peer == null || peerAgeMs == null -> "never seen over Bluetooth"
                // Integer division truncates, so an age of 25_999 ms reads as 25 s.
                !fresh -> "not heard over Bluetooth for " + (peerAgeMs / 1000) + " s"
                else -> "still at " + peer.section + " (" + peer.phase.name.lowercase() + ")"
            }
            return Decision.Alone("peer not in step: waited " + (timeoutMs / 1000) + " s; the other phone is " + last)
        }
        return Decision.Wait
    }

    /**
     * How long this phone may wait for its peer at this step.
     *
     * The first barrier waits longest; a peer never seen gets only a short wait; after
     * that, the sections in [PEER_SECTIONS] (except S) get the long patience.
     */
    fun timeoutMs(section: Char, everSeen: Boolean, barrierIndex: Int): Long = when {
        // The branches are tried in order. Barrier 0 gets 150 s even for a peer never seen, and S
        // gets 60 s although it appears in PEER_SECTIONS. For example, 'N' with everSeen true at
        // barrier 2 gives 180_000, and the same call with everSeen false gives 10_000.
        barrierIndex == 0 -> 150_000L
        !everSeen -> 10_000L
        section == 'S' -> 60_000L
        section in PEER_SECTIONS -> 180_000L
        else -> 60_000L
    }
}
