package com.brarator.net

import com.brarator.dag.DagDatabase
import com.brarator.protocol.Clock
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.math.max

/**
 * The peer memory, and the answer to "where can this device be reached".
 *
 * It holds what the device has learnt — every endpoint it has heard of or from,
 * its own public IPv4 address as STUN reported it, and the peers that were added
 * by hand — persists it in the data store, and answers questions about it.
 *
 * Only confirmed endpoints are persisted; unconfirmed ones live for the session.
 * A confirmed endpoint is held for [ConfirmedExpiryMs] after it was last heard
 * from, an unconfirmed one for [UnconfirmedExpiryMs].
 */
class EndpointRegistry(
    private val db: DagDatabase,
    private val log: (String) -> Unit,
) {
    private val gate = Any()
    private val known = LinkedHashMap<String, Known>()   // endpoint → bookkeeping
    private var publicV4: InetSocketAddress? = null
    private var mapping = StunMapping.Unknown

    /**
     * Manual peers: addresses or host names entered on purpose. Keys are
     * case-folded by [fold]; each value keeps the spelling the entry was first
     * stored under. Host names are resolved lazily and looked up again at most
     * every [ResolveEveryMs] unless forced; a failed lookup is recorded per
     * entry, never thrown to the caller.
     */
    private val manual = LinkedHashMap<String, Pair<String, ManualEntry>>()
    private class ManualEntry(
        val label: String,
        val addedAt: Long,
        val resolved: List<InetSocketAddress>,
        val resolvedAt: Long,
        val error: String?,
    )

    init {
        ensureTable()
        load()
    }

    val database: DagDatabase get() = db

    /** A stored peer endpoint, as the registry holds it. */
    private class Known(var lastSeen: Long, val added: Long, var heard: Long, var confirmed: Boolean)

    // ----- the manual peer list --------------------------------------------

    // Every access to the manual map goes through these two, under [gate],
    // because callers, the resolver thread and the session threads all touch it.
    private fun manualGet(key: String): ManualEntry? = manual[fold(key)]?.second
    private fun manualSet(key: String, entry: ManualEntry) {
        val k = fold(key); manual[k] = (manual[k]?.first ?: key) to entry
    }

    class Normalized(val host: String, val port: Int, val canonical: String)

    /** Adds a manual peer; null when the input does not parse or the list is full. */
    fun addManual(input: String?, label: String?): String? {
        val n = normalizeManual(input) ?: return null
        val clean = (label ?: "").trim().filter { !Character.isISOControl(it) }.take(64)
        synchronized(gate) {
            if (manualGet(n.canonical) == null && manual.size >= MaxManual) return null
            val existing = manualGet(n.canonical)
            manualSet(n.canonical, ManualEntry(clean, existing?.addedAt ?: Clock.nowMs(), arrayListOf(), 0, null))
        }
        db.exec("INSERT OR REPLACE INTO ManualPeer (Address, Label, AddedAt) VALUES (?,?,?)",
            n.canonical, clean, Clock.nowMs())
        log("[Net] manual peer added: ${n.canonical}")
        resolve(n.canonical, force = true)   // try now, before the first tick
        return n.canonical
    }

    fun removeManual(address: String): Boolean {
        val key = normalizeManual(address)?.canonical ?: address
        val removed = synchronized(gate) { manual.remove(fold(key)) != null }
        db.exec("DELETE FROM ManualPeer WHERE Address = ?", key)
        return removed
    }

    /**
     * The targets to dial, resolving any entries that are due first. Order is
     * registry order.
     */
    fun manualTargets(): List<InetSocketAddress> {
        val keys = synchronized(gate) { manual.values.map { it.first } }
        val out = ArrayList<InetSocketAddress>()
        for (key in keys) {
            resolve(key, force = false)
            synchronized(gate) { manualGet(key)?.let { out.addAll(it.resolved) } }
        }
        return out
    }

    /** The manual-peer table as the contact UI reads it. */
    class ManualPeer(val address: String, val label: String, val addedAt: Long,
                     val resolved: List<InetSocketAddress>, val lastHeard: Long,
                     val error: String?)

    fun manualPeers(): MutableList<ManualPeer> = synchronized(gate) {
        manual.values.map { (key, e) ->
            // Last heard is the latest contact with any known endpoint on one
            // of the resolved addresses.
            var heard = 0L
            for (ep in e.resolved) {
                val host = ep.address
                val prefix = if (host is Inet6Address) "[${stripScope(DotNetIp.format(host))}]:"
                             else "${DotNetIp.format(host)}:"
                for ((k, v) in known) if (k.startsWith(prefix, ignoreCase = true)) heard = max(heard, v.lastSeen)
            }
            ManualPeer(key, e.label, e.addedAt, e.resolved.toList(), heard, e.error)
        }.sortedBy { p -> p.addedAt }.toMutableList()
    }

    /** Resolve one entry. An IP literal is filled in directly; a host name is
     * looked up in the background with a bounded wait, and a failure is noted
     * on the entry. */
    private fun resolve(key: String, force: Boolean) {
        val n = normalizeManual(key) ?: return
        val literal = DotNetIp.tryParse(n.host)
        if (literal != null) {
            synchronized(gate) {
                val e = manualGet(key)
                if (e != null && e.resolved.isEmpty())
                    manualSet(key, ManualEntry(e.label, e.addedAt,
                        arrayListOf(InetSocketAddress(literal, n.port)), Clock.nowMs(), null))
            }
            return
        }
        synchronized(gate) {
            val e = manualGet(key) ?: return
            if (!force && tickCount64() - e.resolvedAt < ResolveEveryMs) return
            manualSet(key, ManualEntry(e.label, e.addedAt, e.resolved, tickCount64(), e.error))
        }
        val host = n.host; val port = n.port
        Background.run {
            var error: String? = null
            val found = ArrayList<InetSocketAddress>()
            try {
                // A JVM host name lookup has no timeout option, so the
                // lookup rides the pool and is abandoned after eight seconds.
                val future = Background.pool.submit(Callable {
                    InetAddress.getAllByName(host)
                })
                val all = try {
                    future.get(8, TimeUnit.SECONDS)
                } catch (e: TimeoutException) {
                    future.cancel(true); throw e
                }
                for (a in all) {
                    val isV6 = a is Inet6Address
                    if (a is Inet4Address || a is Inet6Address)
                        found.add(InetSocketAddress(a, if (port != 0) port else if (isV6) Stun.Port6 else Stun.Port4))
                }
                if (found.size == 0) error = "no addresses"
            } catch (e: Exception) {
                error = if (e is TimeoutException) "lookup timed out" else "lookup failed"
            }
            synchronized(gate) {
                val e = manualGet(key)
                if (e != null)
                    manualSet(key, ManualEntry(e.label, e.addedAt,
                        if (found.size > 0) found else e.resolved, tickCount64(), error))
            }
        }
    }

    // ----- the public v4 endpoint, from STUN -------------------------------

    val publicV4Endpoint: InetSocketAddress? get() = synchronized(gate) { publicV4 }

    val publicMapping: StunMapping get() = synchronized(gate) { mapping }

    /**
     * Record this device's public IPv4 endpoint, as STUN reported it.
     * Returns true when it is new (something worth announcing).
     */
    fun setPublicV4(endpoint: InetSocketAddress, verdict: StunMapping = StunMapping.Unknown): Boolean {
        val resolved = synchronized(gate) {
            val current = publicV4
            // A caller reporting bare success (Unknown): keep whatever class
            // the same address already has.
            val v = if (verdict != StunMapping.Unknown || current == null || current.address != endpoint.address) verdict
                    else mapping
            val same = current != null && current.address == endpoint.address && mapping == v &&
                (v == StunMapping.Dependent || current.port == endpoint.port)
            if (same) return false
            publicV4 = endpoint; mapping = v
            v
        }
        val show = if (resolved == StunMapping.Dependent)
            "${DotNetIp.format(endpoint.address)} (the router changes the outside port for each contact)"
        else DotNetIp.formatEndpoint(endpoint) +
            if (resolved == StunMapping.Independent) " (the router keeps the port)" else ""
        log("[STUN] Publicly reachable at $show")
        save()
        return true
    }

    /**
     * The network changed under this device: the public address recorded
     * before may no longer exist, so it is dropped until STUN answers again.
     */
    fun forgetPublicV4() {
        val old = synchronized(gate) {
            val v4 = publicV4 ?: return
            publicV4 = null; mapping = StunMapping.Unknown
            v4
        }
        log("[STUN] network changed: forgot the public address " +
            "${DotNetIp.format(old.address)} until STUN answers on the new network")
        save()
    }

    /**
     * The endpoints this device can be reached at: its advertised IPv6 addresses
     * and, if known, its public v4.
     */
    fun publicEndpoints(): MutableList<String> {
        val list = mutableListOf<String>()
        for (a in advertisedV6())
            list.add("[${stripScope(DotNetIp.format(a))}]:${Stun.Port6}")
        val v4 = publicV4Endpoint
        if (v4 != null) {
            // A per-contact mapping has no single outside port, so the
            // listen port is given instead.
            val p = if (publicMapping == StunMapping.Dependent) Stun.Port4 else v4.port
            list.add("${DotNetIp.format(v4.address)}:$p")
        }
        return list
    }

    /**
     * The same endpoints as [publicEndpoints] plus the local IPv4 ones, each
     * paired with a label saying where it came from ("ipv6", "public-ipv4",
     * "public-ipv4-varies", or empty for a local address).
     */
    fun shareableAddresses(): MutableList<Pair<String, String>> {
        val list = mutableListOf<Pair<String, String>>()
        for (a in advertisedV6())
            list.add("[${stripScope(DotNetIp.format(a))}]:${Stun.Port6}" to "ipv6")
        val v4 = publicV4Endpoint
        if (v4 != null) {
            list.add(if (publicMapping == StunMapping.Dependent)
                DotNetIp.format(v4.address) to "public-ipv4-varies"
            else "${DotNetIp.format(v4.address)}:${v4.port}" to "public-ipv4")
        }
        // LAN: the listen port on each local IPv4 address.
        for (a in localAddresses()) if (a is Inet4Address) list.add("${DotNetIp.format(a)}:${Stun.Port4}" to "")
        return list
    }

    /** publicEndpoints plus the local LAN addresses (those only help at home). */
    fun allEndpoints(): MutableList<String> {
        val list = publicEndpoints()
        // With a per-contact mapping only the IPv6 endpoints of the public list are kept.
        if (publicMapping == StunMapping.Dependent && publicV4Endpoint != null)
            list.removeAll { !it.startsWith("[") }
        for (a in localAddresses()) if (a is Inet4Address) list.add("${DotNetIp.format(a)}:${Stun.Port4}")
        return list
    }
    // ----- the known set ---------------------------------------------------

    /** Records that [endpoint] was heard from. */
    fun track(endpoint: String) = touch(endpoint, heard = true, false)

    /** Keeps [endpoint] known without marking it heard or confirmed. */
    fun learn(endpoint: String) = touch(endpoint, false, false)

    /** Whether [endpoint] was seen within the silence window. */
    fun isFresh(endpoint: String): Boolean {
        synchronized(gate) {
            val e = known[endpoint] ?: return false
            return fresh(e.lastSeen, Clock.nowMs())
        }
    }

    /** Every endpoint this device has heard from within the silence window. */
    fun heardPeers(): MutableList<String> {
        val now = Clock.nowMs()
        return synchronized(gate) {
            known.entries.filter { v -> v.value.heard > 0 && fresh(v.value.heard, now) }.map { v -> v.key }.toMutableList()
        }
    }

    /** Marks [endpoint] heard and confirmed; only confirmed endpoints are persisted. */
    fun confirm(endpoint: String) = touch(endpoint, heard = true, confirmed = true)

    private fun touch(endpoint: String, heard: Boolean, confirmed: Boolean) {
        // A link-scoped endpoint is never stored.
        if (isLinkScoped(endpoint)) return
        val now = Clock.nowMs()
        synchronized(gate) {
            val e = known.getOrPut(endpoint) { Known(now, now, 0, false) }
            e.lastSeen = now
            if (heard) e.heard = now
            if (confirmed) e.confirmed = true
            while (known.size > MaxKnown) {
                val oldest = known.entries.sortedWith(
                    // Unconfirmed entries leave first, oldest first.
                    compareBy({ t -> if (t.value.confirmed) 1 else 0 }, { t -> t.value.lastSeen })
                ).first().key
                known.remove(oldest)
            }
        }
    }

    fun expire(now: Long) {
        synchronized(gate) {
            known.entries.removeAll { e ->
                // Confirmed endpoints are kept a week after the last contact; unconfirmed ones ten minutes.
                val last = max(e.value.heard, e.value.added)
                val ttl = if (e.value.confirmed) ConfirmedExpiryMs else UnconfirmedExpiryMs
                now - last > ttl
            }
        }
    }

    /** Whether [endpoint] is confirmed, and so persisted. */
    fun isConfirmed(endpoint: String): Boolean = synchronized(gate) { known[endpoint]?.confirmed == true }

    fun forgetKnownForTests() { synchronized(gate) { known.clear() }; save() }

    fun knownPeers(): MutableList<String> = synchronized(gate) { known.keys.toMutableList() }

    /** Endpoints quiet for at least [idleMs] that are still within the silence window. */
    fun quietSince(idleMs: Long): MutableList<String> {
        val now = Clock.nowMs()
        val cutoff = now - idleMs
        return synchronized(gate) {
            known.filter { e -> e.value.lastSeen < cutoff && fresh(e.value.lastSeen, now) }.keys.toMutableList()
        }
    }

    // ----- persistence -----------------------------------------------------

    private fun ensureTable() {
        db.exec("CREATE TABLE IF NOT EXISTS KnownEndpoint (" +
            "Endpoint TEXT PRIMARY KEY NOT NULL, " +
            "IsSelf   INTEGER NOT NULL DEFAULT 0, " +
            "LastSeen INTEGER NOT NULL DEFAULT 0)")
        db.exec("CREATE TABLE IF NOT EXISTS ManualPeer (" +
            "Address TEXT PRIMARY KEY NOT NULL, " +
            "Label   TEXT NOT NULL DEFAULT '', " +
            "AddedAt INTEGER NOT NULL DEFAULT 0)")
    }

    private fun load() {
        try {
            db.queryEach("SELECT Address, Label, AddedAt FROM ManualPeer") { row ->
                val a = row.strOrNull("Address") ?: return@queryEach
                if (normalizeManual(a) == null) return@queryEach   // unusable rows are not carried
                manualSet(a, ManualEntry(row.strOrNull("Label") ?: "", row.longOf("AddedAt"), arrayListOf(), 0, null))
            }
            db.queryEach("SELECT Endpoint, IsSelf, LastSeen FROM KnownEndpoint") { row ->
                val endpoint = row.strOrNull("Endpoint") ?: return@queryEach
                if (isLinkScoped(endpoint)) return@queryEach
                // IsSelf 0 is a peer; 1..3 is this device's public address with its mapping code plus one.
                val isSelf = row.longOf("IsSelf")
                if (isSelf >= 1) {
                    val ep = DotNetIp.tryParseEndpoint(endpoint)
                    if (ep != null) {
                        publicV4 = ep
                        mapping = if (isSelf in 1L..3L) StunMapping.fromCode((isSelf - 1).toInt()) else StunMapping.Unknown
                    }
                } else {
                    val seen = row.longOf("LastSeen")
                    known[endpoint] = Known(seen, seen, 0, confirmed = true)
                }
            }
            if (known.size > 0 || publicV4 != null) {
                val pub = publicV4
                log("[Net] Recalled ${known.size} endpoints${if (pub == null) "" else " and public address ${DotNetIp.formatEndpoint(pub)}"}.")
            }
        } catch (e: Exception) {
            log("[Net] Could not read KnownEndpoint: ${messageOf(e)}")
        }
    }

    fun save() {
        // Only confirmed endpoints are stored.
        val (k, v4, map) = synchronized(gate) {
            Triple(known.filter { e -> e.value.confirmed }.map { e -> e.key to max(e.value.heard, e.value.added) }, publicV4, mapping)
        }
        // One transaction, so the DELETE and the re-inserts land together.
        try {
            db.transaction {
                db.exec("DELETE FROM KnownEndpoint")
                for ((endpoint, lastSeen) in k) {
                    db.exec("INSERT OR REPLACE INTO KnownEndpoint (Endpoint, IsSelf, LastSeen) VALUES (?,?,?)",
                        endpoint, 0L, lastSeen)
                }
                if (v4 != null) {
                    db.exec("INSERT OR REPLACE INTO KnownEndpoint (Endpoint, IsSelf, LastSeen) VALUES (?,?,?)",
                        DotNetIp.formatEndpoint(v4), map.code + 1L, Clock.nowMs())
                }
            }
        } catch (e: Exception) {
            log("[Net] Could not write KnownEndpoint: ${messageOf(e)}")
        }
    }

    companion object {
        /** How long a confirmed endpoint is held after it was last heard from. */
        const val ConfirmedExpiryMs = 7 * 24 * 60 * 60 * 1000L
        private const val MaxKnown = 150
        /** Cap on the manual list. */
        const val MaxManual = 64
        /** How often a manual host name is looked up again. */
        private const val ResolveEveryMs = 5 * 60 * 1000L
        /** How long without hearing from an endpoint marks it quiet. */
        const val SilentAfterMs = 30 * 60 * 1000L
        /** [overrideSilenceForTests]' lowest settable value. */
        const val TestMinSilentMs = 1000L
        /** How long an unconfirmed endpoint is held after it was last heard of. */
        const val UnconfirmedExpiryMs = 10 * 60 * 1000L

        /** Tests only: shrinks the silence window, between [TestMinSilentMs] and [SilentAfterMs]. */
        @Volatile private var silentAfterMs = SilentAfterMs

        @JvmStatic val silentAfter: Long get() = silentAfterMs

        @JvmStatic
        fun overrideSilenceForTests(ms: Long) { silentAfterMs = ms.coerceIn(TestMinSilentMs, SilentAfterMs) }

        // A timestamp in the future counts as fresh.
        private fun fresh(at: Long, now: Long): Boolean = now - at < silentAfter || now < at

        /** Case-insensitive key for [manual]. */
        private fun fold(key: String): String = key.uppercase()

        /**
         * Normalise one manual-peer input: optional udp: scheme, bracketed or
         * bare IPv6, bare IPv4 or DNS name, optional port (absent → 54345 for
         * IPv4 and 54346 for IPv6 literals; a name keeps port 0), lowercased.
         * Null for anything unparseable. One canonical form means one entry and
         * one row in the table.
         */
        fun normalizeManual(input: String?): Normalized? {
            var s = trimDotNet(input ?: "")
            if (s.isEmpty() || s.length > 255) return null
            if (s.startsWith("udp:", ignoreCase = true)) s = s.substring(4)
            val host: String
            var port = 0
            if (s.startsWith("[")) {
                // Whatever follows ']' must be ':' and a port.
                val close = s.indexOf(']')
                if (close < 0) return null
                host = s.substring(1, close)
                val rest = s.substring(close + 1)
                if (rest.isNotEmpty()) {
                    if (!rest.startsWith(":")) return null
                    port = intTryParse(rest.substring(1)) ?: return null
                }
            } else if (s.count { it == ':' } > 1) {
                host = s                   // bare IPv6: no port is expressible here
            } else {
                val c = s.indexOf(':')
                host = if (c < 0) s else s.substring(0, c)
                if (c >= 0) port = intTryParse(s.substring(c + 1)) ?: return null
            }
            val onlined = stripScope(host)
            if (port !in 0..65535) return null

            val literal = DotNetIp.tryParse(onlined)
            if (literal != null) {
                // An IPv6 literal without a dotted IPv4 tail needs at least two colons.
                if (literal is Inet6Address && '.' !in s && onlined.count { it == ':' } < 2) return null
                val v6 = literal is Inet6Address
                val p = if (port != 0) port else if (v6) Stun.Port6 else Stun.Port4
                val h = DotNetIp.format(literal)
                val canonical = if (v6) "[$h]:$p" else "$h:$p"
                return Normalized(h, p, canonical)
            }

            // A host name must be a valid DNS name: dot-separated labels of
            // 1..63 letters, digits and hyphens, not starting or ending with '-'.
            val name = onlined.lowercase().trimEnd('.')
            if (name.isEmpty() || name.length > 253) return null
            val labels = name.split('.')
            if (labels.any {
                it.length !in 1..63 || !it.all { ch -> ch in 'a'..'z' || ch in '0'..'9' || ch == '-' } ||
                    it.first() == '-' || it.last() == '-'
            }) return null
            return Normalized(name, port, if (port != 0) "$name:$port" else name)
        }

        /** Trims the .NET whitespace set. */
        private fun trimDotNet(text: String): String =
            text.trim { Character.isWhitespace(it) || Character.isSpaceChar(it) }

        /** C# int.TryParse: trimmed (.NET whitespace set), optional sign,
         *  digits, range-checked — null on any other shape. */
        internal fun intTryParse(text: String): Int? {
            val s = trimDotNet(text)
            if (s.isEmpty()) return null
            var i = 0; var neg = false
            if (s[i] == '+' || s[i] == '-') { neg = s[i] == '-'; i++ }
            if (i >= s.length) return null
            var value = 0L
            while (i < s.length) { if (s[i] !in '0'..'9') return null; value = value * 10 + (s[i] - '0'); if (value > 2147483648L) return null; i++ }
            val r = if (neg) -value else value
            return if (r in Int.MIN_VALUE..Int.MAX_VALUE) r.toInt() else null
        }

        /** Global and unique-local IPv6 addresses on up, non-loopback adapters,
         *  with their flags (read from the kernel when the adapter gives none). */
        fun localV6(): List<V6Local> {
            val list = ArrayList<V6Local>()
            try {
                val kernelFlags by lazy { V6Sources.readKernelFlags() }
                for (adapter in NetPlatform.environment.adapters()) {
                    if (!adapter.isUp || adapter.isLoopback) continue
                    for (info in adapter.addresses) {
                        val a = info.address
                        if (!V6Sources.isGlobal(a) && !V6Sources.isUniqueLocal(a)) continue
                        val flags = if (info.flags >= 0) info.flags else kernelFlags[V6Sources.key(a)] ?: 0
                        list.add(V6Local(a, flags))
                    }
                }
            } catch (e: Exception) {
                // Interfaces unreadable: nothing to report.
            }
            return list
        }

        fun advertisedV6(): List<InetAddress> = V6Sources.advertised(localV6())

        fun localAddresses(): MutableList<InetAddress> {
            val list = mutableListOf<InetAddress>()
            for (adapter in NetPlatform.environment.adapters()) {
                if (!adapter.isUp || adapter.isLoopback) continue
                for (info in adapter.addresses) {
                    val a = info.address
                    if (a is Inet4Address && !DotNetIp.isLoopback(a)) { list.add(a); continue }
                    if (Stun.isGlobalV6(a)) list.add(a)
                }
            }
            return list
        }

        /** Whether [endpoint] carries a scope id or is an IPv6 link-local address. */
        fun isLinkScoped(endpoint: String): Boolean {
            if ('%' in endpoint) return true
            val a = PexWire.parse(endpoint)?.address ?: return false
            return a is Inet6Address && a.isLinkLocalAddress
        }

        fun stripScope(host: String): String {
            val pct = host.indexOf('%'); return if (pct < 0) host else host.substring(0, pct)
        }
    }
}
