/*
 * Keeps a Wi-Fi Direct group running with nearby phones while some member of the node's networks
 * can be reached no other way. Public calls only post work onto one single-thread scheduled
 * executor, so all mutable state is changed on that worker. Framework callbacks arrive on a
 * separate HandlerThread, where they either post back or release a latch the worker is blocked on.
 * A periodic tick surveys reachability and then does one of three things: it watches the current
 * group, drives a timed look that advertises a DNS-SD record and gathers other phones' records, or
 * asks the policy whether a look is due. Every step ends in a status text and a bounded event
 * history that the app reads.
 */
package com.brarator.android

import android.content.Context
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.os.Build
import android.os.HandlerThread
import android.os.PowerManager
import android.util.Log

import com.brarator.net.NetPlatform
import com.brarator.net.PexWire
import com.brarator.net.RecallTargets
import com.brarator.net.Traffic
import com.brarator.protocol.hex

import java.net.Inet4Address
import java.net.InetAddress
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONArray
import org.json.JSONObject

/**
 * Forms Wi-Fi Direct groups with Brarator phones nearby so that members of
 * our networks that no peer reaches another way can still sync.
 *
 * All Wi-Fi Direct work runs on one worker thread; framework callbacks are
 * handed back to it with [post].
 */
class WifiDirectManager(
    private val context: Context,
    private val runtime: () -> NodeRuntime?,
) {
    /**
     * Every posted block and every tick run one after another on this thread. Blocking waits in
     * await, waitFormed and retry therefore hold up all other work until they finish. With a fixed
     * delay, the next tick is counted from the end of the previous one.
     */
    private val exec = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "wifi-direct").apply { isDaemon = true }
    }
    /**
     * Draws the hourly nonce and each group id, and WifiDirectCodes.passphrase derives the group
     * passphrase from that id.
     */
    private val random = SecureRandom()

    /**
     * Created lazily by ensureChannel and reused after that.
     */
    private var manager: WifiP2pManager? = null
    /**
     * Cleared when the framework reports the channel lost or when closeChannel runs, so the next
     * ensureChannel builds a new one.
     */
    private var channel: WifiP2pManager.Channel? = null
    /**
     * Framework callbacks are delivered here rather than on the worker, so they can count down the
     * latches the worker waits on inside await, connectionInfo and groupInfo.
     */
    private var callbacks: HandlerThread? = null
    private var ticker: ScheduledFuture<*>? = null
    /**
     * The period the ticker was armed with, where 0 means no ticker is running.
     */
    private var tickEveryMs = 0L

    /**
     * Written on caller threads and read on the worker by mode() and status().
     */
    @Volatile private var appVisible = false
    private var wakeLock: PowerManager.WakeLock? = null
    private var groupUp = false
    private var formedAt = 0L      // group up since
    private var nodeUpAt = 0L      // node up since
    // When the group last carried something for us: a peer of ours was
    // reachable on the group's subnet.
    private var carriedAt = 0L
    private var owner = false      // this phone owns the group
    private var clients = 0        // clients joined, as the owner sees them
    private var clientsAt = 0L     // last time a client was seen
    private var flowAt = 0L        // last time sync traffic moved
    private var listening = false  // owner side: service discovery is running
    private var bursting = false   // a look for nearby phones is running
    private var burstAt = 0L       // when this look started
    private var burstEndAt = 0L    // when this look ends
    /**
     * Decides whether stopLooking counts the look that just ended as fruitless.
     */
    private var foundThisBurst = false
    private var waitFor = ""       // owner nonce a joiner is waiting for
    private var waitSince = 0L     // when that wait started
    /**
     * Set for 60 s by groupGone and passed to burstDue, and startLooking clears it so it prompts
     * only one look.
     */
    private var rejoinUntil = 0L   // after losing a group that carried sync
    private var surveyedAt = 0L
    private var lastQueryAt = 0L
    private var lastMergeAt = 0L

    // Shared wake-up window.
    @Volatile private var windowOpenAt: Long? = null
    /**
     * Both window fields are written on the caller's thread in window() before the post, so the
     * worker sees them on its next run.
     */
    @Volatile private var windowLengthMs = 0L

    // Looks in a row that found nobody to form a group with.
    private var fruitless = 0
    // Since when some member of our networks is not reachable another way.
    private var unreachedSince: Long? = null

    // Group attempts within the last hour.
    private val attempts = ArrayDeque<Long>()

    // Our nonce, renewed every hour.
    private var nonce = ""
    /**
     * -1 matches no hour, so the next refreshNonce draws a fresh nonce.
     */
    private var nonceHour = -1L
    /**
     * Maps a nonce to the time its ignore ends, and tick drops entries whose time has passed.
     */
    private val ignoredNonces = HashMap<String, Long>()
    /**
     * Maps a group id to the time its ignore ends, and entries are set for 600_000 ms, ten
     * minutes.
     */
    private val ignoredGroups = HashMap<String, Long>()

    // Per network: members not reachable through any hub peer.
    private var unreached: Map<String, Int> = emptyMap()

    // The TXT record we advertise right now, and the group while we are in it.
    private var advertised = ""
    /**
     * The id, name and separator of the group we own or joined, used for ownerAd, the ignore list
     * and status.
     */
    private var groupId = ""
    private var groupName = ""
    private var groupSeparator = ""

    /**
     * -1 means there is no baseline yet, so the first observeFlow records the count without
     * treating it as traffic.
     */
    private var lastFlowCount = -1L

    /**
     * Keyed by ad nonce and filled by onRecord on the callback thread while the worker reads it,
     * which is why it uses a concurrent map; its size is capped at MaxSeen.
     */
    private val seen = ConcurrentHashMap<String, WifiDirectAd>()

    // What the app shows -------------------------------------------------
    @Volatile private var state = "off"
    /**
     * Holds the last framework answer as text, set by each await-based call so failures can be
     * shown.
     */
    @Volatile private var lastAnswer = ""
    /**
     * Guarded by its own lock because status() can read it while the worker appends.
     */
    private val history = ArrayDeque<JSONObject>() // max 48 events
    /**
     * The last text written through WifiDirectSetting, so an unchanged state is not written again
     * on every tick.
     */
    private var publishedText = ""

    /**
     * reschedule arms the ticker; if Wi-Fi Direct is disabled it publishes "off" and no ticker
     * runs.
     */
    fun start() = post { reschedule() }

    /**
     * The cleanup is queued before shutdown, so it still runs. Shutdown cancels the periodic
     * ticker, and any later post is rejected and swallowed by post. The wait is bounded at 5 s,
     * and an interrupt is absorbed by runCatching.
     */
    fun stop() {
        post {
            teardown("the node is stopping")
            stopLooking()
            closeChannel()
        }
        exec.shutdown()
        runCatching { exec.awaitTermination(5, TimeUnit.SECONDS) }
    }

    /** The Wi-Fi Direct setting changed. */
    fun settingChanged() {
        // Resets the fruitless count and ticks at once, so a newly enabled setting acts without
        // waiting a full period.
        post {
            fruitless = 0
            reschedule()
            tick()
        }
    }

    /** Node active or asleep. */
    fun powerChanged(active: Boolean) {
        // The flag is set on the caller's thread before posting, so mode() on the worker already
        // sees it. Going inactive also clears appVisible, and only a real change reaches the
        // worker.
        val was = this.active
        this.active = active
        if (!active) appVisible = false
        if (active != was) post {
            // Waking up: earlier fruitless looks no longer count.
            if (active) fruitless = 0
            reschedule()
        }
    }

    /** App visible or not. */
    fun appVisibleChanged(visible: Boolean) {
        // Only a change from hidden to visible does anything; hiding the app leaves the schedule
        // as it is.
        val was = appVisible
        appVisible = visible
        if (visible && !was) post {
            // You are looking again: earlier fruitless looks no longer count.
            fruitless = 0
            reschedule()
        }
    }

    /**
     * Written on caller threads and read on the worker, so it is volatile.
     */
    @Volatile
    private var active = true

    /** A shared wake-up opens now and lasts [lengthMs]. */
    fun window(lengthMs: Long) {
        // The time is taken here rather than on the worker, so the window starts when the call is
        // made even if the worker is busy.
        val now = System.currentTimeMillis()
        windowOpenAt = now
        windowLengthMs = lengthMs
        post {
            // Kept after windowOpenAt is cleared, so watchGroup still has a keep deadline once the
            // window has passed.
            lastWindowEnd = now + lengthMs
            reschedule()
            tick()
        }
    }

    /** When the last shared wake-up ended. */
    private var lastWindowEnd: Long? = null

    /**
     * The outer runCatching swallows rejection after stop() has shut the executor. The inner one
     * catches a failing block and logs only its exception class, so one failure does not stop
     * later work.
     */
    private fun post(block: () -> Unit) {
        runCatching {
            exec.execute {
                runCatching(block).onFailure { log("[WifiDirect] error: ${it.javaClass.simpleName}") }
            }
        }
    }

    // ---------------------------------------------------------------------

    /** Ticks fast while busy, slower while idle, and not at all while off. */
    private fun reschedule() {
        // True only while the current time is inside the window. For example, a window opened at t
        // with length 30 000 counts as open until t+29 999 ms.
        val windowOpen = windowOpenAt?.let { System.currentTimeMillis() - it < windowLengthMs } == true
        val busy = bursting || groupUp || windowOpen
        // A group or a look that is still running keeps the ticker alive even with the setting
        // off, so the next tick can find the blocker and tear them down.
        val enabled = WifiDirectSetting.isEnabled(context) || groupUp || bursting
        val every = when {
            !enabled -> 0L
            busy -> 2_000L
            else -> 5_000L
        }
        // If the period is unchanged the running ticker is left alone, because re-arming on every
        // tick would keep pushing the next run back.
        if (every == tickEveryMs && ticker != null) return
        // Not interrupting matters because reschedule is called from inside tick, which runs on
        // this ticker.
        ticker?.cancel(false)
        ticker = null
        tickEveryMs = every
        if (every > 0) {
            ticker = runCatching {
                // An exception escaping a fixed-delay task would stop all later runs, so tick is
                // wrapped.
                exec.scheduleWithFixedDelay({ runCatching(::tick) }, every, every, TimeUnit.MILLISECONDS)
            }.getOrNull()
        } else publish("off")
    }

    private fun mode(): WifiDirectPolicy.Mode {
        // If the screen state cannot be read, it counts as not interactive.
        val interactive = runCatching {
            context.getSystemService(PowerManager::class.java)?.isInteractive ?: false
        }.getOrDefault(false)
        return WifiDirectPolicy.mode(active, interactive, appVisible)
    }

    // ---------------------------------------------------------------------

    private fun tick() {
        // The order matters. Blockers are handled first, then window bookkeeping, nonce and
        // expiries, then survey and flow, so that the branch at the end decides on fresh
        // reachability and traffic.
        val now = System.currentTimeMillis()
        val rt = runtime()
        // nodeUpAt goes back to 0 whenever the runtime is gone, so it marks the start of the
        // current node session.
        if (rt == null) nodeUpAt = 0L else if (nodeUpAt == 0L) nodeUpAt = now

        val blocker = WifiDirectSetting.blocker(context, rt != null)
        if (blocker != WifiDirectPolicy.Blocker.None) {
            // A blocker ends any group and any look before the tick returns, and the ticker is
            // re-evaluated because groupUp and bursting may have changed.
            if (groupUp) teardown(blocker.text)
            if (bursting) stopLooking()
            publish(if (blocker == WifiDirectPolicy.Blocker.Off) "off" else "not possible: ${blocker.text}")
            reschedule()
            return
        }
        if (rt == null) return

        // The shared wake-up, while it is open.
        val window = windowOpenAt?.takeIf { now in it until (it + windowLengthMs) }
        windowOpenAt?.let { if (now - it >= windowLengthMs) windowOpenAt = null }

        refreshNonce(now)
        ignoredNonces.values.removeAll { it <= now }
        ignoredGroups.values.removeAll { it <= now }
        // Survey more often while something is going on.
        val surveyed = now - surveyedAt >= if (window == null && !bursting && !groupUp) 15_000L else 4_000L
        // now < surveyedAt catches a clock moved backwards, which would otherwise delay the next
        // survey.
        if (surveyed || now < surveyedAt) survey(rt, now)
        observeFlow(now)

        val mode = mode()
        if (groupUp) {
            watchGroup(rt, now, mode)
        } else if (bursting) {
            look(rt, now)
        } else {
            // Entries are added in time order, so removing from the front until the first is under
            // an hour old leaves only attempts from the last hour.
            while (attempts.isNotEmpty() && now - attempts.first() >= 3_600_000L) attempts.removeFirst()
            if (WifiDirectPolicy.burstDue(now, mode, window, windowLengthMs, burstAt, fruitless,
                    unreachedSince, groupUp, attempts.size, rejoinUntil)) {
                startLooking(now, window)
            } else {
                publish(when {
                    unreachedSince == null -> "idle: every member is reachable another way"
                    mode == WifiDirectPolicy.Mode.Asleep && window == null ->
                        "asleep: looks for nearby phones at the next shared wake-up"
                    else -> "waiting for the next look"
                })
            }
        }
        reschedule()
    }

    private fun refreshNonce(now: Long) {
        // The nonce changes when WifiDirectCodes.hour changes, and also whenever nonceHour has
        // been forced to -1.
        val hour = WifiDirectCodes.hour(now)
        if (hour != nonceHour) {
            nonceHour = hour
            nonce = WifiDirectCodes.hex(ByteArray(8).also(random::nextBytes))
        }
    }

    /** Counts, per network, the members that no hub peer reaches. */
    private fun survey(rt: NodeRuntime, now: Long) {
        // usable holds the user hashes of connected hub peers. For each network, members from
        // NetworkACL with Perms >= 0 and from NetworkOwner are merged into a set, our own hash is
        // removed, and the members outside usable are counted. Example: members A, B and us, with
        // only A connected, gives 1.
        surveyedAt = now
        val node = rt.host.node
        val hub = rt.host.hub
        val me = hex(node.myUserHash)
        val usable = HashSet<String>()
        for (peerId in hub.peers()) {
            hub.peerHashOf(peerId)?.let { usable.add(hex(it)) }
        }
        val byNetwork = LinkedHashMap<String, Int>()
        // Sorting by hex before take keeps the same MaxNetworks networks chosen on every survey.
        for (network in node.myNetworks().sortedBy { hex(it) }.take(MaxNetworks)) {
            val members = HashSet<String>()
            node.read { db ->
                db.queryEach("SELECT UserHash FROM NetworkACL WHERE NetworkIdHash = ? AND Perms >= 0",
                        arrayOf<Any?>(network)) { row ->
                    row.blobOrNull("UserHash")?.let { members.add(hex(it)) }
                }
                db.queryEach("SELECT UserHash FROM NetworkOwner WHERE NetworkIdHash = ?",
                        arrayOf<Any?>(network)) { row ->
                    row.blobOrNull("UserHash")?.let { members.add(hex(it)) }
                }
            }
            members.remove(me)
            byNetwork[hex(network)] = members.count { it !in usable }
        }
        unreached = byNetwork
        // Keeps the earliest time that some network had an unreached member, and resets to null
        // only when every count is zero.
        unreachedSince = if (byNetwork.values.any { it > 0 }) unreachedSince ?: now else null
    }

    /** Notes when sync traffic last moved. */
    private fun observeFlow(now: Long) {
        // Adds the second value of the msg:sync-want and msg:sync-data entries. Any change from
        // the previous sum, in either direction, counts as traffic.
        var count = 0L
        for ((key, value) in Traffic.snapshot()) {
            if (key != "msg:sync-want" && key != "msg:sync-data") continue
            count += value.second
        }
        if (lastFlowCount >= 0L && count != lastFlowCount) flowAt = now
        lastFlowCount = count
    }

    private fun startLooking(now: Long, window: Long?) {
        // Without a channel no look starts and nothing else changes.
        val (m, ch) = ensureChannel() ?: run {
            publish("not possible: Wi-Fi Direct is not available right now")
            return
        }
        // Clearing seen and the wait state means a plan only uses ads heard during this look.
        seen.clear()
        foundThisBurst = false
        burstAt = now
        burstEndAt = WifiDirectPolicy.burstEnd(now, window, windowLengthMs)
        bursting = true
        waitFor = ""
        // Clears a pending rejoin window once a look has started during it, so it leads to only
        // this one look.
        if (now < rejoinUntil) rejoinUntil = 0L
        // The ad without a group announces us as a phone that could own or join.
        advertise(m, ch, WifiDirectAd(nonce, null))
        startSearch(m, ch, now)
        publish("looking for nearby Brarator phones")
        log("[WifiDirect] looking for nearby Brarator phones" + if (window != null) " (shared wake-up)" else "")
    }

    private fun startSearch(m: WifiP2pManager, ch: WifiP2pManager.Channel, now: Long) {
        // Old service requests are cleared before one is added, so repeated looks do not pile up
        // requests.
        await { m.clearServiceRequests(ch, it) }
        val request = WifiDirectDnsSd.request()
        lastAnswer = "addServiceRequest: " + reason(await { m.addServiceRequest(ch, request, it) })
        query(m, ch, now)
    }

    private fun query(m: WifiP2pManager, ch: WifiP2pManager.Channel, now: Long) {
        lastQueryAt = now
        // The result of discoverPeers is ignored, and only the service discovery answer is kept in
        // lastAnswer.
        await { m.discoverPeers(ch, it) }
        lastAnswer = "discoverServices: " + reason(await { m.discoverServices(ch, it) })
    }

    private fun advertise(m: WifiP2pManager, ch: WifiP2pManager.Channel, ad: WifiDirectAd) {
        // If the TXT text is unchanged the service stays registered. An owner's text changes when
        // its client count changes.
        val text = ad.txt().toString()
        if (text == advertised) return
        await { m.clearLocalServices(ch, it) }
        // advertised stays empty until addLocalService succeeds, so a failed registration is tried
        // again on the next call. The service instance name is the nonce.
        advertised = ""
        val info = WifiP2pDnsSdServiceInfo.newInstance(ad.nonce, "_brarator._udp", ad.txt())
        val r = await { m.addLocalService(ch, info, it) }
        lastAnswer = "addLocalService: " + reason(r)
        if (r == null) advertised = text
    }

    private fun unadvertise() {
        val m = manager
        val ch = channel
        if (m != null && ch != null && advertised.isNotEmpty()) {
            await { m.clearLocalServices(ch, it) }
        }
        // Cleared even without a channel, so the next advertise registers again.
        advertised = ""
    }

    private fun stopSearch() {
        val m = manager
        val ch = channel
        if (m != null && ch != null) {
            await { m.stopPeerDiscovery(ch, it) }
            await { m.clearServiceRequests(ch, it) }
        }
        listening = false
    }

    private fun stopLooking() {
        stopSearch()
        // An owner with a group up keeps advertising so joiners can still find its group.
        if (!groupUp || !owner) unadvertise()
        if (bursting) {
            // A look is counted only if one was actually running.
            if (foundThisBurst) fruitless = 0 else fruitless++
        }
        bursting = false
    }

    /** Decide what to do during a look, from what was seen nearby. */
    private fun look(rt: NodeRuntime, now: Long) {
        // When the look's time is up, it ends. Because seen is read before stopLooking, the
        // recorded count covers the whole look.
        if (now >= burstEndAt) {
            val found = seen.size
            stopLooking()
            record("look", JSONObject().put("found", found).put("formed", false))
            publish(if (found == 0) "nobody nearby in the last look" else "nearby Brarator phones seen, no group formed")
            return
        }
        val m = manager ?: return
        val ch = channel ?: return
        // Discovery is repeated every 6 s during a look.
        if (now - lastQueryAt >= 6_000L) query(m, ch, now)

        // The roles plan picks from the ads seen, skipping ignored nonces and groups. Any plan
        // except Nothing marks the look as having found someone.
        val plan = WifiDirectRoles.plan(nonce, seen.values.toList(), ignoredNonces.keys, ignoredGroups.keys)
        if (plan !is WifiDirectRoles.Plan.Nothing) foundThisBurst = true
        when (plan) {
            is WifiDirectRoles.Plan.Nothing -> {
                // Another phone uses our nonce: draw a new one.
                if (seen.values.any { it.nonce == nonce }) nonceHour = -1L
            }
            is WifiDirectRoles.Plan.Own -> makeGroup(rt, m, ch, now)
            is WifiDirectRoles.Plan.Join -> joinGroup(rt, m, ch, now, plan.owner)
            is WifiDirectRoles.Plan.Wait -> {
                // The first sight of an owner nonce starts a 15 s wait. If the same owner is still
                // planned after that, it is ignored for ten minutes and the wait is reset.
                if (waitFor != plan.ownerNonce) {
                    waitFor = plan.ownerNonce
                    waitSince = now
                } else if (now - waitSince >= 15_000L) {
                    // Waited long enough for that owner: set it aside.
                    ignoredNonces[plan.ownerNonce] = now + 600_000L
                    waitFor = ""
                }
            }
        }
    }

    // =====================================================================
    // Forming and joining groups
    // =====================================================================

    private fun config(name: String, passphrase: String): WifiP2pConfig? {
        // WifiP2pConfig.Builder exists only from API 29, so older systems get null. Builder
        // rejects a name or passphrase it finds invalid with IllegalArgumentException, which also
        // yields null. The group is non-persistent and on the 2.4 GHz band.
        if (Build.VERSION.SDK_INT < 29) return null
        return try {
            WifiP2pConfig.Builder()
                .setNetworkName(name)
                .setPassphrase(passphrase)
                .setGroupOperatingBand(WifiP2pConfig.GROUP_OWNER_BAND_2GHZ)
                .enablePersistentMode(false)
                .build()
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private fun makeGroup(rt: NodeRuntime, m: WifiP2pManager, ch: WifiP2pManager.Channel, now: Long) {
        // Every attempt is counted for the per-hour limit, whether or not it succeeds.
        attempts.addLast(now)
        val t0 = System.currentTimeMillis()
        val busyNames = seen.values.mapNotNull { it.group?.name() }.toSet()
        // Up to eight more ids are drawn while any separator form of the name already appears
        // among nearby groups.
        var id = ByteArray(8).also(random::nextBytes)
        // Draw a new id while some form of its name is already in use nearby.
        for (i in 0 until 8) {
            if (WifiDirectCodes.separators.none { sep -> WifiDirectCodes.groupName(id, sep) in busyNames }) break
            id = ByteArray(8).also(random::nextBytes)
        }
        val confirmed = WifiDirectSetting.nameForm(context)
        var used = -1
        var info: WifiP2pInfo? = null
        val tried = ArrayList<String>()
        // Name forms are tried in the order WifiDirectNames.order gives. The confirmed form gets
        // three createGroup tries and the others two, and a form wins only if the group is formed
        // within 5 s.
        for (form in WifiDirectNames.order(confirmed, id)) {
            val separator = WifiDirectCodes.separators[form]
            val name = WifiDirectCodes.groupName(id, separator)
            val cfg = config(name, WifiDirectCodes.passphrase(id))
            if (cfg == null) {
                tried.add("$separator: refused by Android")
                continue
            }
            // retry returns null when createGroup was accepted. Any other value is the last
            // failure code.
            val result = retry("createGroup", if (confirmed == null || form != confirmed) 2 else 3) {
                m.createGroup(ch, cfg, it)
            }
            if (result == null) {
                info = waitFormed(m, ch, 5_000L)
                if (info != null) {
                    used = form
                    break
                }
                // createGroup was accepted but no group formed in time, so the group is removed
                // before the next form is tried.
                removeGroup(m, ch)
            }
            // Each entry is the separator, then a colon, then the outcome.
            tried.add("$separator: " + if (result == null) "did not come up" else reason(result))
            // UNSUPPORTED (1) ends the search, since other name forms will not change that answer.
            if (result == 1) break
        }
        if (info != null && used >= 0) {
            // A working form is stored only when it differs from the confirmed one, so the next
            // makeGroup starts with it.
            if (confirmed == null || used != confirmed) {
                WifiDirectSetting.setNameForm(context, WifiDirectNames.remember(confirmed, used))
            }
            owner = true
            groupId = WifiDirectCodes.hex(id)
            groupSeparator = WifiDirectCodes.separators[used]
            groupName = WifiDirectCodes.groupName(id, groupSeparator)
            clients = 0
            groupStarted(rt, t0, tried)
            // Advertising the owner ad, with its group, lets other phones join.
            advertise(m, ch, ownerAd())
            return
        }
        record("form", JSONObject().put("role", "owner").put("ok", false)
            .put("answer", lastAnswer.take(80))
            .put("tried", tried.joinToString("; ").take(160)))
        publish("could not make a group: ${lastAnswer.take(80)}")
        // look had already set foundThisBurst for this Own plan, so stopLooking resets fruitless
        // to 0 instead of increasing it.
        stopLooking()
    }

    private fun joinGroup(rt: NodeRuntime, m: WifiP2pManager, ch: WifiP2pManager.Channel, now: Long,
            ownerAd: WifiDirectAd) {
        // An ad without a group gives nothing to join, so the call returns before an attempt is
        // counted.
        val g = ownerAd.group ?: return
        attempts.addLast(now)
        val t0 = System.currentTimeMillis()
        val name = g.name()
        val cfg = config(name, WifiDirectCodes.passphrase(g.idBytes()))
        // A name this phone refuses is ignored for ten minutes. The look itself goes on.
        if (cfg == null) {
            ignoredGroups[g.id] = now + 600_000L
            record("form", JSONObject().put("role", "client").put("ok", false)
                .put("answer", "this phone refuses the name").put("name", name))
            return
        }
        // Discovery and our ad stop before connecting, and a failure below does not restart them.
        stopSearch()
        unadvertise()
        // Up to three connect tries. After an accepted connect, the group has up to 15 s to form.
        val result = retry("connect", 3) { m.connect(ch, cfg, it) }
        val info = if (result == null) waitFormed(m, ch, 15_000L) else null
        if (info == null) {
            // cancelConnect is sent only when connect had been accepted. The group is removed in
            // either case.
            if (result == null) await { m.cancelConnect(ch, it) }
            removeGroup(m, ch)
            ignoredGroups[g.id] = now + 600_000L
            record("form", JSONObject().put("role", "client").put("ok", false)
                .put("answer", lastAnswer.take(80)).put("name", name))
            publish("could not join the group nearby: ${lastAnswer.take(80)}")
            // The look ends here directly rather than through stopLooking, and it counts as
            // fruitless.
            bursting = false
            fruitless++
            return
        }
        owner = false
        groupId = g.id
        groupSeparator = g.separator
        groupName = name
        clients = 0
        groupStarted(rt, t0, emptyList())
    }

    /**
     * ms covers everything from the start of the attempt, retries and waiting for the group
     * included.
     */
    private fun groupStarted(rt: NodeRuntime, t0: Long, tried: List<String>) {
        val ms = System.currentTimeMillis() - t0
        groupUp = true
        formedAt = System.currentTimeMillis()
        // carriedAt and clientsAt start at 0, so the keep policy judges the new group on its own
        // use.
        carriedAt = 0L
        clientsAt = 0L
        bursting = false
        foundThisBurst = true
        fruitless = 0
        if (!owner) {
            runCatching {
                stopSearch()
                unadvertise()
            }
        }
        // While the node is asleep, a wake lock keeps the CPU up for the group.
        if (!active) holdWakeLock()
        // The new group is a network change for the node.
        runCatching {
            // The node's UDP layer and host are told of the new interface so they can look for
            // peers over it.
            rt.host.udp.onNetworkChanged()
            rt.host.nudge()
        }
        val role = if (owner) "owner" else "client"
        val event = JSONObject().put("role", role).put("ok", true).put("ms", ms).put("asleep", !active)
            .put("name", groupName)
        if (tried.isNotEmpty()) event.put("tried", tried.joinToString("; ").take(160))
        record("form", event)
        log("[WifiDirect] group up as $role after $ms ms, name $groupName" +
            if (!active) " (screen off, shared wake-up)" else "")
        publish("connected to nearby phones ($role)")
    }

    /**
     * The client count is clamped to 0..99 in the ad, and the free flag comes from
     * WifiDirectPolicy.free.
     */
    private fun ownerAd(): WifiDirectAd =
        WifiDirectAd(nonce, WifiDirectAd.Group(groupId, groupSeparator, clients.coerceIn(0, 99),
            WifiDirectPolicy.free(clients)))

    /**
     * Polls the connection info about once a second until a group is formed. Each poll can itself
     * wait up to 5 s, so the total can exceed limitMs. An interrupt returns null.
     */
    private fun waitFormed(m: WifiP2pManager, ch: WifiP2pManager.Channel, limitMs: Long): WifiP2pInfo? {
        val end = System.currentTimeMillis() + limitMs
        while (System.currentTimeMillis() < end) {
            val info = connectionInfo(m, ch)
            if (info != null && info.groupFormed) return info
            try {
                Thread.sleep(1_000L)
            } catch (e: InterruptedException) {
                return null
            }
        }
        return null
    }

    /** Runs [action] up to [tries] times; null on success, else the last failure code. */
    private fun retry(what: String, tries: Int, action: (WifiP2pManager.ActionListener) -> Unit): Int? {
        // Without a manager or channel the action is never run, and 0 (ERROR) is returned.
        val m = manager ?: return 0
        val ch = channel ?: return 0
        var r: Int? = 0
        for (i in 1..tries) {
            r = await(action)
            lastAnswer = "$what: ${reason(r)}" + if (i > 1) " (try $i)" else ""
            // Success or UNSUPPORTED returns at once. Other failures remove any group and sleep i
            // × 1.5 s before the next try. Example with three BUSY answers: fail, 1.5 s, fail, 3
            // s, fail, then return 2 with lastAnswer "…: BUSY (try 3)".
            if (r == null || r == 1) return r
            removeGroup(m, ch)
            if (i < tries) {
                try {
                    Thread.sleep(i * 1_500L)
                } catch (e: InterruptedException) {
                    return r
                }
            }
        }
        return r
    }

    private fun watchGroup(rt: NodeRuntime, now: Long, mode: WifiDirectPolicy.Mode) {
        val m = manager
        val ch = channel
        // A lost channel or a group that is no longer formed ends the group as not by us, so a
        // group that carried sync gets a rejoin window.
        if (m == null || ch == null) {
            groupGone("the Wi-Fi Direct channel closed", false)
            return
        }
        val info = connectionInfo(m, ch)
        if (info == null || !info.groupFormed) {
            groupGone("the group ended", false)
            return
        }
        if (carriedOverGroup(rt)) carriedAt = now
        if (owner) {
            // Only the owner sees the client list; clients is 0 when the list is null.
            groupInfo(m, ch)?.let { clients = it.clientList?.size ?: 0 }
            if (clients > 0) clientsAt = now
        }
        // Uses the end of the open window, or the one that just ended. It is passed only while the
        // node is inactive.
        val windowEnd = windowOpenAt?.let { it + windowLengthMs } ?: lastWindowEnd
        if (WifiDirectPolicy.keep(now, active, formedAt, carriedAt, clientsAt, flowAt,
                if (active) null else windowEnd) == WifiDirectPolicy.Keep.Drop) {
            // A client drops a group that never carried sync and ignores it for ten minutes. An
            // owner sets nothing aside.
            if (!owner && carriedAt == 0L) ignoredGroups[groupId] = now + 600_000L
            teardown(if (carriedAt == 0L && clientsAt == 0L) "nobody used it" else "idle")
            return
        }
        // Each tick while asleep re-acquires the lock with a fresh 5-minute timeout, so it lasts
        // as long as the group does.
        if (!active) holdWakeLock() else releaseWakeLock()
        if (owner) ownerDuties(rt, m, ch, now, mode)
        publish("connected to nearby phones (" + (if (owner) "owner, $clients joined" else "client") +
            (if (carriedAt != 0L) ", carrying sync" else ", waiting for a member's node") + ")")
    }

    private fun ownerDuties(rt: NodeRuntime, m: WifiP2pManager, ch: WifiP2pManager.Channel, now: Long,
            mode: WifiDirectPolicy.Mode) {
        // An owner advertises and listens only when ownerListens allows it. Otherwise discovery
        // stops, and while asleep the ad is also withdrawn so no new phone joins.
        val window = windowOpenAt?.takeIf { now >= it && now - it < windowLengthMs }
        val listen = WifiDirectPolicy.ownerListens(now, mode, window, windowLengthMs)
        if (!listen) {
            if (listening) stopSearch()
            if (mode == WifiDirectPolicy.Mode.Asleep) unadvertise()
            return
        }
        advertise(m, ch, ownerAd())
        // seen is cleared when listening starts, so merge choices use only fresh ads. After that,
        // discovery repeats every 6 s.
        if (!listening) {
            seen.clear()
            listening = true
            startSearch(m, ch, now)
        } else if (now - lastQueryAt >= 6_000L) {
            query(m, ch, now)
        }
        // At most one move into a bigger group every ten minutes.
        if (lastMergeAt != 0L && now - lastMergeAt < 600_000L) return
        val target = WifiDirectRoles.mergeInto(groupId, clients, seen.values.toList(), ignoredGroups.keys) ?: return
        lastMergeAt = now
        log("[WifiDirect] moving into a bigger Brarator group nearby ($clients joined here)")
        record("merge", JSONObject().put("clients", clients).put("into", target.group!!.clients))
        // Our group is torn down first, and then the bigger group is joined within the same tick.
        teardown("moved into a bigger group nearby")
        joinGroup(rt, m, ch, now, target)
    }

    /** True when a hub peer sits on the subnet of a Wi-Fi Direct adapter. */
    private fun carriedOverGroup(rt: NodeRuntime): Boolean {
        val subnets = ArrayList<Pair<InetAddress, Int>>()
        runCatching {
            for (adapter in NetPlatform.environment.adapters()) {
                if (!AndroidNetworkEnvironment.isWifiDirect(adapter.name)) continue
                for (address in adapter.addresses) {
                    if (address.address is Inet4Address) subnets.add(address.address to address.prefixLength)
                }
            }
        }
        if (subnets.isEmpty()) return false
        val hub = rt.host.hub
        for (peerId in hub.peers()) {
            val endpoint = PexWire.parse(peerId) ?: continue
            val peer = endpoint.address as? Inet4Address ?: continue
            if (subnets.any { (address, prefix) -> RecallTargets.onSubnetV4(peer, address, prefix) }) return true
        }
        return false
    }

    private fun groupGone(why: String, byUs: Boolean) {
        // Discovery and the ad stop before the group state is cleared. The history event records
        // how long the group was up.
        stopSearch()
        unadvertise()
        record("end", JSONObject().put("why", why).put("upMs", System.currentTimeMillis() - formedAt))
        log("[WifiDirect] group ended: $why")
        // A group that carried sync and ended by itself opens a 60 s rejoin window. A teardown by
        // us never does.
        if (!byUs && carriedAt != 0L) rejoinUntil = System.currentTimeMillis() + 60_000L
        groupUp = false
        owner = false
        clients = 0
        releaseWakeLock()
        publish("group ended: $why")
    }

    /**
     * Does nothing when no group is up. Otherwise it removes the group and ends it as by us, so no
     * rejoin follows, then tells the UDP layer the network changed.
     */
    private fun teardown(why: String) {
        if (!groupUp) return
        val m = manager
        val ch = channel
        if (m != null && ch != null) {
            unadvertise()
            removeGroup(m, ch)
        }
        groupGone(why, true)
        runtime()?.let { rt -> runCatching { rt.host.udp.onNetworkChanged() } }
    }

    private fun ensureChannel(): Pair<WifiP2pManager, WifiP2pManager.Channel>? {
        // The manager is kept once found. If a channel exists it is reused.
        val m = manager ?: context.getSystemService(WifiP2pManager::class.java) ?: return null
        manager = m
        channel?.let { return m to it }
        // The callback thread is started once and kept across channel rebuilds until closeChannel.
        val thread = callbacks ?: HandlerThread("wifi-direct-cb").also {
            it.start()
            callbacks = it
        }
        val ch = try {
            // The framework's channel-lost callback posts to the worker. There it forgets the
            // channel, the ad and any discovery, and ends a running group as not by us.
            m.initialize(context, thread.looper) {
                // The framework lost the channel: forget what went with it.
                post {
                    channel = null
                    advertised = ""
                    listening = false
                    if (groupUp) groupGone("Wi-Fi Direct was reset", false)
                    bursting = false
                }
            }
        } catch (e: Exception) {
            null
        }
        if (ch == null) return null
        try {
            // Service responses are ignored. Only TXT records reach onRecord. If the listeners
            // cannot be set, the channel is not stored, so the next call tries again.
            m.setDnsSdResponseListeners(ch, { _, _, _ -> }, { domain, txt, _ -> onRecord(domain, txt) })
        } catch (e: Exception) {
            return null
        }
        channel = ch
        return m to ch
    }

    /**
     * Runs on the callback thread. Domains over 128 characters, or without "._brarator._udp." in
     * any letter case, are dropped. When seen is full, only nonces already known are updated.
     */
    private fun onRecord(domain: String?, txt: Map<String, String>) {
        if (domain == null || domain.length > 128) return
        if (!domain.lowercase(Locale.ROOT).contains("._brarator._udp.")) return
        val ad = WifiDirectAd.parse(txt) ?: return
        val before = seen[ad.nonce]
        if (before == null && seen.size >= MaxSeen) return
        // An ad without a group does not replace one with a group.
        if (before?.group != null && ad.group == null) return
        seen[ad.nonce] = ad
    }

    private fun closeChannel() {
        // Channel.close exists from API 27. quitSafely lets callbacks already queued finish.
        if (Build.VERSION.SDK_INT >= 27) runCatching { channel?.close() }
        channel = null
        callbacks?.quitSafely()
        callbacks = null
    }

    /** Removes the group, retrying while the framework is busy. */
    private fun removeGroup(m: WifiP2pManager, ch: WifiP2pManager.Channel) {
        var i = 1
        while (i < 5) {
            val r = await { m.removeGroup(ch, it) }
            if (r != 2) return
            try {
                Thread.sleep(1_500L)
                i++
            } catch (e: InterruptedException) {
                return
            }
        }
    }

    /**
     * Waits up to 5 s for the answer. A timeout or a failed request gives null, which watchGroup
     * treats as the group having ended.
     */
    private fun connectionInfo(m: WifiP2pManager, ch: WifiP2pManager.Channel): WifiP2pInfo? {
        val result = AtomicReference<WifiP2pInfo?>(null)
        val latch = CountDownLatch(1)
        try {
            m.requestConnectionInfo(ch) {
                result.set(it)
                latch.countDown()
            }
        } catch (e: Exception) {
            return null
        }
        latch.await(5, TimeUnit.SECONDS)
        return result.get()
    }

    /**
     * Same waiting rule as connectionInfo, up to 5 s, and null on timeout or failure.
     */
    private fun groupInfo(m: WifiP2pManager, ch: WifiP2pManager.Channel): WifiP2pGroup? {
        val result = AtomicReference<WifiP2pGroup?>(null)
        val latch = CountDownLatch(1)
        try {
            m.requestGroupInfo(ch) {
                result.set(it)
                latch.countDown()
            }
        } catch (e: Exception) {
            return null
        }
        latch.await(5, TimeUnit.SECONDS)
        return result.get()
    }

    /** Runs a framework call and waits for its answer: null on success, the failure code, or [TIMEOUT]. */
    private fun await(block: (WifiP2pManager.ActionListener) -> Unit): Int? {
        // The result starts as TIMEOUT, so if no callback arrives within 10 s the call returns -1.
        // A call that throws, including for a missing permission, returns 0 like ERROR.
        val result = AtomicReference<Int?>(TIMEOUT)
        val latch = CountDownLatch(1)
        try {
            block(object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    result.set(null)
                    latch.countDown()
                }

                override fun onFailure(reason: Int) {
                    result.set(reason)
                    latch.countDown()
                }
            })
        } catch (e: SecurityException) {
            return 0
        } catch (e: RuntimeException) {
            return 0
        }
        latch.await(10, TimeUnit.SECONDS)
        return result.get()
    }

    private fun holdWakeLock() {
        // Created once and not reference-counted, so repeated acquires do not stack and a single
        // release frees it. The 300 000 ms timeout frees it even if the release never comes.
        val lock = wakeLock ?: context.getSystemService(PowerManager::class.java)
            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "brarator:wifi-direct")
            ?.also {
                it.setReferenceCounted(false)
                wakeLock = it
            }
            ?: return
        lock.acquire(300_000L)
    }

    private fun releaseWakeLock() {
        wakeLock?.let { if (it.isHeld) it.release() }
    }

    private fun log(line: String) {
        Log.i("Brarator", line)
        com.brarator.protocol.Log.log(line)
    }

    private fun record(event: String, data: JSONObject) {
        // Each event gets its name and timestamp. Only the newest 48 are kept.
        data.put("event", event).put("at", System.currentTimeMillis())
        synchronized(history) {
            history.addLast(data)
            while (history.size > 48) history.removeFirst()
        }
    }

    private fun publish(text: String) {
        // state always takes the new text. The status is written out only when the text changes.
        state = text
        if (text == publishedText) return
        publishedText = text
        WifiDirectSetting.writeStatus(context, status())
    }

    /**
     * Builds the snapshot the app shows. Group fields appear only while a group is up, and the
     * history is copied under its lock.
     */
    fun status(): JSONObject {
        val out = JSONObject().put("state", state).put("updatedAt", System.currentTimeMillis())
            .put("active", active).put("appVisible", appVisible).put("groupUp", groupUp).put("owner", owner)
            .put("looking", bursting)
            .put("unreachedMembers", unreached.values.sum())
            .put("networksNeeding", unreached.count { it.value > 0 })
            .put("fruitlessLooks", fruitless)
            .put("attemptsLastHour", attempts.size)
            .put("lastAnswer", lastAnswer.take(120))
            .put("nearby", seen.size)
        WifiDirectSetting.nameForm(context)?.let { out.put("nameSeparator", WifiDirectCodes.separators[it]) }
        if (groupUp) {
            out.put("groupUpMs", System.currentTimeMillis() - formedAt).put("carrying", carriedAt != 0L)
                .put("groupName", groupName).put("clients", clients).put("groupId", groupId)
        }
        val events = JSONArray()
        synchronized(history) {
            for (event in history) events.put(event)
        }
        return out.put("history", events)
    }

    companion object {
        /**
         * Caps on the networks surveyed and on the ads kept in seen.
         */
        const val MaxNetworks = 32
        const val MaxSeen = 32
        private const val TIMEOUT = -1

        /**
         * Matches the WifiP2pManager failure codes ERROR, P2P_UNSUPPORTED, BUSY and
         * NO_SERVICE_REQUESTS. null means success and TIMEOUT means no callback arrived.
         */
        fun reason(code: Int?): String = when (code) {
            null -> "OK"
            0 -> "ERROR"
            1 -> "UNSUPPORTED"
            2 -> "BUSY"
            3 -> "NO_SERVICE_REQUESTS"
            TIMEOUT -> "no answer"
            else -> "code $code"
        }
    }
}
