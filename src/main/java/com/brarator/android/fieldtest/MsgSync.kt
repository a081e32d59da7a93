/*
 * Runs one message-exchange phase over the shared network's chat. It first checks that a shared
 * network with a channel exists and is with this run's other phone, then posts count numbered
 * messages while polling for the other phone's, waits for the rest, and summarizes delivery into
 * one recorded outcome. A local map of sightings keyed by message id is shared by the nested poll
 * and every wait step. The caller may redirect where the outcome is recorded.
 */
package com.brarator.android.fieldtest

/**
 * Synchronization over the shared test network's chat channel: both phones post [count]
 * messages of a phase and count the other phone's that arrive.
 */
internal object MsgSync {
    const val POLL_MS = 500L

    class Result(val summary: DeliverySummary?, val outcome: Outcome)

    fun run(
        ctx: Ctx,
        /** Name the outcome is recorded under. */
        name: String,
        phase: Char,
        count: Int,
        waitMs: Long,
        lingerMs: Long = 0,
        /** Where the outcome goes; by default into [ctx]. */
        record: (String, Outcome) -> Unit = { n, o -> ctx.record(n, o) },
        sharedNet: SharedNet? = Kit.shared,
    ): Result {
        // Either a missing network or a missing channel skips the phase; the result then carries
        // no summary.
        val net = sharedNet?.channelId
        if (net == null || sharedNet == null) {
            val o = skipped("no shared test network with a usable channel (section N did not pass)")
            record(name, o)
            return Result(null, o)
        }
        if (sharedNet.peerTestId != ctx.peer.id) {
            val o = skipped(
                "the shared test network is with ${sharedNet.peerTestId}, not with this run's other phone (${ctx.peer.id ?: "unknown"}): run N again",
            )
            record(name, o)
            return Result(null, o)
        }
        val chat = Kit.node.chat
        val seene = LinkedHashMap<String, Sighting>()
        fun poll() {
            // A null reply from peerMessages leaves the sightings unchanged for this round.
            val rows = chat.peerMessages(net, sharedNet.peerUserId, phase, sharedNet.peerTestId) ?: return
            val local = System.currentTimeMillis()
            for ((m, msg) in rows) {
                // Only the first sighting of an id is kept, so its local receive time is when that
                // message was first polled.
                if (m.id !in seene) seene[m.id] = Sighting(m.id, msg.seq, msg.sentWallMs, local, m.createSeq)
            }
        }

        // Messages left from an earlier attempt of this section are already here; they count too.
        poll()
        if (seene.isNotEmpty()) ctx.log("${seene.size} of the other phone's '$phase' messages were already here (an earlier attempt of this section)")

        var posted = 0
        val errors = LinkedHashSet<Int>()
        for (i in 1..count) {
            val text = FtMessage(phase, ctx.testId, i.toLong(), System.currentTimeMillis()).text()
            val r = try {
                chat.post(net, text)
            } catch (e: Throwable) {
                null
            }
            if (r?.ok == true) {
                posted++
            } else {
                // A thrown exception and a reply without a status are both recorded as -1; the set
                // keeps each status once, in first-seen order.
                errors.add(r?.status ?: -1)
            }
            poll()
            ctx.sleep(300L)
        }
        ctx.log("posted $posted/$count '$phase' messages; waiting for the other phone's")

        // Wait up to [waitMs] after our last post; once all of the other phone's messages are here,
        // keep polling for [lingerMs] more.
        val lastPost = System.currentTimeMillis()
        var completeAt = 0L
        do {
            val now = System.currentTimeMillis()
            if (now - lastPost >= waitMs) break
            poll()
            // Completeness counts distinct seq values within 1..count, so duplicates or
            // out-of-range values never fill the count; e.g. seqs 1, 2, 2, 7 with count 3 give 2.
            if (seene.values.map { it.seq }.filter { it in 1L..count }.toSet().size >= count && completeAt == 0L) {
                completeAt = System.currentTimeMillis()
            }
        } while ((completeAt == 0L || System.currentTimeMillis() - completeAt < lingerMs) && ctx.sleep(POLL_MS))

        val s = DeliveryMath.summarize(count, seene.values.toList(), sharedNet.clockOffsetMs)
        val send = "this phone's node accepted $posted/$count of our posts" +
            (if (errors.isNotEmpty()) " (HTTP ${errors.joinToString()})" else "")
        val detail = "${s.text(sharedNet.offset, POLL_MS)}; $send"
        val outcome = when {
            // All of our own posts must be accepted before the other phone's delivery counts.
            posted < count -> fail(detail)
            s.complete -> pass(detail)
            else -> fail("not all arrived within ${waitMs / 1000} s: $detail")
        }
        record(name, outcome)
        return Result(s, outcome)
    }
}
