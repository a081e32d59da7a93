/*
 * Turns received copies of device statements into one signed chain per person, plus the time spans
 * in which each device belonged to that person. First, copies are pooled by statement id, and only
 * the signatures that verify are kept. Then each person, taken in ascending hex order, is walked
 * forward from the initial state: each pass picks the statement that extends the current head,
 * either a witnessed seize or the best regular statement. Devices that a finished chain ever
 * listed are claimed for that person, which restricts the persons processed after it. The
 * signature cache and the seize delay live on the object and are shared by every call.
 */
package com.brarator.dag

import com.brarator.protocol.ByteUtil
import com.brarator.protocol.Hashes
import com.brarator.protocol.KeyCodec
import com.brarator.protocol.hex
import java.util.concurrent.ConcurrentHashMap

/**
 * Deterministic reconciliation of device statements into per-person chains
 * and device spans: the same inputs give the same chains and spans on any
 * device. A seize only takes effect once it has been witnessed, measured from
 * the witnessed point plus the seize delay. Signature checks whose signer key
 * is not known yet end up as MISSING; each (signer, content, signature) is
 * verified once and cached.
 */
object DeviceChains {

    /** The timestamp that predates everything. */
    const val Beginning: Long = Long.MIN_VALUE

    /**
     * Volatile, so a value set by the test override is seen by compute running on another thread.
     */
    @Volatile
    var seizeDelayMs: Long = 86_400_000L // one day
        private set

    /** Tests only: shrink the seize delay; never below 1 ms. */
    fun overrideSeizeDelayForTests(ms: Long) {
        // Clamps the delay, so 0 or a negative value becomes 1 ms.
        seizeDelayMs = maxOf(1L, ms)
    }

    /** One copy of a statement as received, with the carrier that brought it. */
    class Copy(
        val statement: DeviceStatement,
        val signatures: List<Pair<ByteArray, ByteArray>>,
        val carrierTs: Long,
        val carrierId: ByteArray,
    )

    /**
     * One applied statement of a chain. [removedAny]: the statement dropped a
     * device of the previous state. [effectiveT] is t, or for a seize the
     * witnessed point plus the seize delay.
     */
    class Link(
        val statement: DeviceStatement,
        val signatures: List<Pair<ByteArray, ByteArray>>,
        val carrierId: ByteArray,
        val carrierTs: Long,
        val removedAny: Boolean,
        val effectiveT: Long,
    )

    /** An open proposal, signatures sorted ascending by signer. */
    class Proposal(
        val statement: DeviceStatement,
        val signatures: List<Pair<ByteArray, ByteArray>>,
    )

    /**
     * Links are in the order they were applied, starting from the initial state; open holds the
     * proposals collected in the last pass over candidates.
     */
    class Chain(
        val person: ByteArray,
        val links: List<Link>,
        val open: List<Proposal>,
    )

    /** When one device served one person. [to] null = still current. */
    class Span(val person: ByteArray, val device: ByteArray, val from: Long, val to: Long?)

    /**
     * head is the id that a candidate's prev must equal, and t is the time a candidate must
     * strictly exceed; after a seize, t is its effective time rather than its own t.
     */
    class State(
        val head: ByteArray,
        val t: Long,
        val primary: ByteArray,
        val devices: List<Pair<ByteArray, String>>,
        val kem: ByteArray?,
    ) {
        /**
         * Compares device ids by content, so separate array instances of the same id match.
         */
        fun lists(device: ByteArray) = devices.any { it.first.contentEquals(device) }
    }

    /** A statement pooled from all its copies. */
    private class Pooled(
        val s: DeviceStatement,
        val sigs: LinkedHashMap<String, Pair<ByteArray, ByteArray>>,
        var ts: Long,
        var carrier: ByteArray,
    )

    /** The state before any statement: the person as its own single device. */
    fun initial(person: ByteArray) =
        State(ByteArray(32), Beginning, person, listOf(person to ""), null)

    /**
     * Reconcile everything known into signed chains. [uovOf] is the local
     * key store: a device's UOV public key, null = not yet received.
     * [witness] gives the time a statement was witnessed through its
     * carriers, null = not witnessed yet.
     */
    fun compute(
        copies: List<Copy>,
        uovOf: (ByteArray) -> ByteArray?,
        witness: ((ByteArray, List<ByteArray>) -> Long?)? = null,
    ): Result {
        /**
         * Collects signers whose key was not available, from both pooling and consent checks; it
         * is de-duplicated only at the end.
         */
        val missing = mutableListOf<ByteArray>()

        /**
         * Every carrier of every accepted copy per statement id, repeats included; this is the
         * list handed to witness.
         */
        val carriers = HashMap<String, MutableList<ByteArray>>()

        // Pool per statement id: the earliest carrierTs (then the lowest
        // carrier id) is the representative, and the verified signatures of
        // all copies count.
        val pooled = LinkedHashMap<String, Pooled>()

        for (c in copies) {
            // Drops a copy whose carrier is older than the statement's own t, before it can add a
            // carrier or a signature.
            if (c.carrierTs < c.statement.t) continue // t is never later than carrierTs
            val sid = c.statement.id.hex()
            carriers.getOrPut(sid) { mutableListOf() }.add(c.carrierId)
            val p = pooled[sid].let {
                if (it == null) Pooled(c.statement, linkedMapOf(), c.carrierTs, c.carrierId)
                else {
                    // Example: copies at ts 50 and 40 make the ts-40 copy the representative; with
                    // equal ts, the carrier with the lower hex id is kept.
                    if (c.carrierTs < it.ts || (c.carrierTs == it.ts &&
                            c.carrierId.hex() < it.carrier.hex())) {
                        it.ts = c.carrierTs
                        it.carrier = c.carrierId
                    }
                    it
                }
            }
            val content = c.statement.signedContent()
            for ((signer, sig) in c.signatures) {
                val shex = signer.hex()
                // The first verified signature per signer wins; a signer whose signature failed or
                // is still missing can be tried again from a later copy.
                if (shex in p.sigs) continue
                // Only verified signatures count; a signer whose key has not
                // landed yet is reported as missing.
                val ok = verify(uovOf, signer, content, sig, missing)
                // Both false and null drop the signature; only null also records the signer as
                // missing.
                if (ok == true) {
                    p.sigs[shex] = signer to sig
                }
            }
            pooled[sid] = p
        }

        // Check the chains per person.
        val chainBy = LinkedHashMap<String, String>() // deviceHex → personHex
        val chains = mutableListOf<Chain>()
        val spans = mutableListOf<Span>()
        /**
         * Sorting by person hex makes the processing order, and therefore which person claims a
         * shared device first, the same on every device.
         */
        val byPerson = pooled.values.groupBy { it.s.person.hex() }.toSortedMap()

        for ((personHex, stmts) in byPerson) {
            val person = ByteUtil.fromHex(personHex)
            // Skips a person whose id an earlier, lower-hex chain already listed as one of its
            // devices.
            if (personHex in chainBy) continue // one chain per person

            var state = initial(person)
            val chain = mutableListOf<Link>()
            var open = mutableListOf<Proposal>()
            val seen = HashSet<String>()
            val witnessed = HashMap<String, Long?>()

            // Witness time of a statement, asked once per statement.
            fun witnessOf(st: DeviceStatement): Long? {
                val key = st.id.hex()
                if (!witnessed.containsKey(key)) {
                    // The non-null assertion holds because every pooled id got a carrier list
                    // during pooling; without a witness function, every statement counts as
                    // unwitnessed.
                    witnessed[key] = witness?.invoke(person, carriers[key]!!)
                }
                return witnessed[key]
            }

            // Stops when a head repeats, which guards against cycles, or when a pass resolves
            // nothing (the break below).
            while (seen.add(state.head.hex())) {
                var best: Link? = null
                var bestValid = 0
                val normal = mutableListOf<DeviceStatement>()
                var promised: Link? = null
                open = mutableListOf()

                // Only statements built on the current head and later than it compete in this
                // pass.
                for (pd in stmts.filter { it.s.prev.contentEquals(state.head) && it.s.t > state.t }) {
                    val s = pd.s
                    // Deterministic presentation order of the signatures.
                    val presented = pd.sigs.values.sortedBy { it.first.hex() }

                    if (s.seize) {
                        // A seize that does not fit is dropped outright, not kept open.
                        if (!fitsSeize(state, s, presented)) continue
                        val witnessedAt = witnessOf(s)
                        if (witnessedAt == null) {
                            // Not witnessed yet: stays open.
                            open.add(Proposal(s, presented))
                            continue
                        }
                        // Example: witnessed at 1_000 with the default delay gives 1_000 +
                        // 86_400_000 = 86_401_000.
                        val effAt = witnessedAt + seizeDelayMs
                        // Earliest effective time wins, ties go to the lower id.
                        if (promised != null && (effAt > promised.effectiveT ||
                                (effAt == promised.effectiveT &&
                                    s.id.hex() >= promised.statement.id.hex()))) continue
                        promised = Link(s, presented, pd.carrier, pd.ts,
                            removedAny = true, effectiveT = effAt)
                        continue
                    }

                    // When fits returns null, the statement is neither a contender nor open in
                    // this pass.
                    if (fits(state, s, person, chainBy, uovOf, missing) == true) {
                        // Only signatures from devices the current state lists count toward
                        // approval.
                        val ok = presented.filter { state.lists(it.first) }
                        val primaryOk = ok.any { it.first.contentEquals(state.primary) }
                        // Signed by the primary or by a majority of the devices.
                        if (primaryOk || ok.size * 2 > state.devices.size) {
                            normal.add(s)
                            val removal = state.devices.any { (d, _) -> !s.lists(d) }
                            // Ranks by valid signer count, then by earlier t, then by lower id
                            // hex.
                            if (best == null || better(ok.size, s, bestValid, best.statement)) {
                                best = Link(s, presented, pd.carrier, pd.ts, removal, s.t)
                                bestValid = ok.size
                            }
                        } else open.add(Proposal(s, presented))
                    }
                    // fits == null: missing signature pub — silence this pass.
                }

                // A promised seize applies unless a regular contender was
                // witnessed before the seize's effective time.
                val p = promised
                if (p != null) {
                    // Every approved regular contender is checked here, not just the best one; one
                    // witnessed strictly before the effective time blocks the seize, and the best
                    // regular statement is then used instead.
                    val dominated = normal.any { n ->
                        val w = witnessOf(n)
                        w != null && w < p.effectiveT
                    }
                    if (!dominated) {
                        chain.add(p)
                        val st = p.statement
                        // State time becomes the effective time, so later statements must be newer
                        // than the seize taking effect.
                        state = State(st.id, p.effectiveT, st.primary, st.devices, st.kem)
                        continue
                    }
                }

                // No approved regular statement means the chain ends at this head.
                val b = best ?: break
                chain.add(b)
                val won = b.statement
                state = State(won.id, won.t, won.primary, won.devices, won.kem)
            }

            // A person with nothing applied yields no chain and no spans, and claims no devices.
            if (chain.isEmpty()) continue // no resolved statement yet

            // Spans from the resolved membership only.
            val memberOf = LinkedHashMap<String, Long>()
            // The person starts as their own device from the very beginning, matching initial.
            memberOf[personHex] = Long.MIN_VALUE
            for (link in chain) {
                val now = link.statement.devices.map { it.first.hex() }.toHashSet()
                for (d in memberOf.keys.toList()) {
                    if (d !in now) {
                        // Example: links {P,A} at 100, then {A} at 200, close P as [MIN, 200] and
                        // leave A open from 100.
                        spans.add(Span(person, ByteUtil.fromHex(d), memberOf.remove(d)!!, link.effectiveT))
                    }
                }
                for (d in now) if (d !in memberOf) memberOf[d] = link.effectiveT
            }
            for ((d, since) in memberOf) spans.add(Span(person, ByteUtil.fromHex(d), since, null))

            chainBy[personHex] = personHex
            // Every device ever listed, including removed ones, is claimed, so fits rejects adding
            // it for any later person.
            for (link in chain) for ((d, _) in link.statement.devices) chainBy[d.hex()] = personHex
            chains.add(Chain(person, chain, open))
        }

        /**
         * Missing signers are reported once each, compared by hex.
         */
        return Result(chains, spans, missing.distinctBy { it.hex() })
    }

    class Result(val chains: List<Chain>, val spans: List<Span>, val missing: List<ByteArray>)

    // ── internals ──────────────────────────────────────────────────

    private val Verified = ConcurrentHashMap<String, Boolean>()

    /**
     * The cache key joins the signer hex, the content's hash id and the signature hex. A missing
     * key returns null before anything is cached, so the check runs again once the key arrives.
     */
    private fun verify(uovOf: (ByteArray) -> ByteArray?, signer: ByteArray, content: ByteArray,
                       sig: ByteArray, missing: MutableList<ByteArray>): Boolean? {
        val key = signer.hex() + Hashes.id(content).hex() + sig.hex()
        /**
         * A cache hit answers without consulting uovOf.
         */
        Verified[key]?.let { return it }
        val pub = uovOf(signer) ?: run { missing.add(signer); return null }
        return KeyCodec.uovVerify(pub, content, sig).also {
            // Bounded cache; clearing on overflow keeps it correct, just cold
            // again for a moment.
            if (Verified.size > 100_000) Verified.clear()
            Verified[key] = it
        }
    }

    private fun fitsSeize(state: State, s: DeviceStatement,
                          sigs: List<Pair<ByteArray, ByteArray>>): Boolean {
        // Only a pair with a KEM can be seized: the non-primary device takes
        // over alone, as primary with a new KEM, a box only for itself, no
        // consents, and signed by itself.
        if (state.devices.size != 2 || state.kem == null) return false
        // The seizer is the first listed device that is not the primary.
        val seizer = state.devices.first { !it.first.contentEquals(state.primary) }.first
        // Also requires a KEM different from the current one, and a signature entry from the
        // seizer; this checks presence only, since pooling already verified it.
        return s.devices.size == 1 &&
            s.devices[0].first.contentEquals(seizer) &&
            s.primary.contentEquals(seizer) &&
            !s.kem.contentEquals(state.kem) &&
            s.boxes.size == 1 && s.boxes[0].device.contentEquals(seizer) &&
            s.consents.isEmpty() &&
            sigs.any { it.first.contentEquals(seizer) }
    }

    /**
     * The same ordering as ranked in the loop above; equal keys on all three levels return false,
     * so the incumbent stays.
     */
    private fun better(valid: Int, s: DeviceStatement, bestValid: Int, best: DeviceStatement): Boolean {
        if (valid != bestValid) return valid > bestValid
        if (s.t != best.t) return s.t < best.t // earlier inner t wins
        return s.id.hex() < best.id.hex()
    }

    /**
     * Key-dependent fit. null = cannot decide yet: the key of a consent
     * signer is missing.
     */
    private fun fits(state: State, s: DeviceStatement, person: ByteArray,
                     chainBy: Map<String, String>,
                     uovOf: (ByteArray) -> ByteArray?,
                     missing: MutableList<ByteArray>): Boolean? {
        // Added devices are those in the statement that the current state does not list.
        val added = s.devices.filter { !state.lists(it.first) }.map { it.first }
        val removal = state.devices.any { (d, _) -> !s.lists(d) }
        // The first statement and any removal must change the KEM.
        val first = state.kem == null
        if ((first || removal) && ByteUtil.contentEquals(s.kem, state.kem)) return false
        // KEM change → boxes for ALL devices; otherwise only for the added
        // ones. Every added device must consent.
        val kemChanged = !ByteUtil.contentEquals(s.kem, state.kem)
        // Boxes must match this sorted hex list exactly, in order. Example: state {P}, statement
        // {P, A} with the same KEM means boxes must be exactly [A].
        val needBox = (if (kemChanged) s.devices.map { it.first } else added).map { it.hex() }.sorted()
        if (needBox != s.boxes.map { it.device.hex() }) return false
        // Consents must likewise be exactly the added devices, in ascending hex order.
        if (added.map { it.hex() }.sorted() != s.consents.map { it.first.hex() }) return false
        // A device already owned by a different person cannot be added.
        for (d in added) {
            val owner = chainBy[d.hex()]
            if (owner != null && owner != person.hex()) return false
        }
        var pending = false
        for ((d, consent) in s.consents) {
            // Each consent is verified against content built from the person and the device; one
            // failure rejects the statement, and a missing key only defers it.
            when (verify(uovOf, d, DeviceStatement.consentContent(person, d), consent, missing)) {
                false -> return false
                null -> pending = true
                true -> Unit
            }
        }
        return if (pending) null else true
    }
}
