package com.brarator.android

/**
 * Every decision of the internet-free mode as a pure function of its inputs.
 */
object WifiDirectPolicy {

    // Look interval once a screen-on searcher has had BackoffAfter fruitless looks.
    const val WindowEveryMs = 5 * 60_000L
    const val BurstMs = 20_000L
    const val ScreenOnEveryMs = 60_000L
    const val AppOpenEveryMs = 30_000L
    const val BackoffAfter = 10
    const val SlotMs = 30_000L

    // Unless rejoining, no burst is due until a peer has been unreached for this long.
    const val UnreachedGraceMs = 60_000L
    const val IgnoreMs = 10 * 60_000L
    const val MaxAttemptsPerHour = 12

    // A group that carried nothing is dropped after ProveMs; after a window an idle group
    // is kept at most ExtendMaxMs.
    const val ProveMs = 45_000L
    const val WaitOwnerMs = 15_000L
    const val ExtendMaxMs = 4 * 60_000L
    const val IdleActiveMs = 3 * 60_000L
    const val FlowQuietMs = 20_000L
    const val RejoinMs = 60_000L

    const val MaxClients = 4

    // Foreground service type bits: location and connectedDevice.
    const val FgsLocation = 8
    const val FgsConnectedDevice = 16

    enum class Mode { AppOpen, ScreenOn, Asleep }

    // AppOpen only while the app is visible and the screen interactive.
    fun mode(active: Boolean, interactive: Boolean, appVisible: Boolean): Mode = when {
        !active -> Mode.Asleep
        appVisible && interactive -> Mode.AppOpen
        else -> Mode.ScreenOn
    }

    // Free client slots, between 0 and MaxClients.
    fun free(clients: Int): Int = (MaxClients - clients).coerceIn(0, MaxClients)

    // No types before Android 10; location is added up to Android 12 while Wi-Fi Direct is on
    // and location is granted.
    fun foregroundTypes(sdk: Int, wifiDirectOn: Boolean, locationGranted: Boolean): Int {
        if (sdk < android.os.Build.VERSION_CODES.Q) return 0
        return if (sdk <= 32 && wifiDirectOn && locationGranted) {
            FgsLocation or FgsConnectedDevice
        } else {
            FgsConnectedDevice
        }
    }

    enum class Blocker(val text: String) {
        None("on"),
        Off("off"),
        Unsupported("this phone can't make Wi-Fi Direct groups without a prompt (Android 10 or newer is needed)"),
        NoPermission("the 'Nearby devices' (Android 13+) or location (older Android) permission is not granted"),
        LocationOff("location is switched off (Android 12 and older need it for Wi-Fi Direct)"),
        WifiOff("Wi-Fi is switched off (Wi-Fi Direct needs the Wi-Fi switch on, not a network)"),
        NoNode("the node is not running yet")
    }

    // Evaluated in order and the first failure is reported.
    fun blocker(
        enabled: Boolean,
        supported: Boolean,
        permitted: Boolean,
        locationOk: Boolean,
        wifiOn: Boolean,
        nodeUp: Boolean
    ): Blocker = when {
        !enabled -> Blocker.Off
        !supported -> Blocker.Unsupported
        !permitted -> Blocker.NoPermission
        !locationOk -> Blocker.LocationOff
        !wifiOn -> Blocker.WifiOff
        !nodeUp -> Blocker.NoNode
        else -> Blocker.None
    }

    // Interval between looks; backs off after BackoffAfter fruitless ones, 0 while asleep.
    fun lookEvery(mode: Mode, fruitless: Int): Long = when (mode) {
        Mode.AppOpen -> if (fruitless < BackoffAfter) AppOpenEveryMs else ScreenOnEveryMs
        Mode.ScreenOn -> if (fruitless < BackoffAfter) ScreenOnEveryMs else WindowEveryMs
        Mode.Asleep -> 0
    }

    private fun inWindow(now: Long, windowOpenAt: Long?, windowLengthMs: Long): Boolean =
        windowOpenAt != null && now >= windowOpenAt && now - windowOpenAt < windowLengthMs

    fun burstDue(
        now: Long,
        mode: Mode,
        windowOpenAt: Long?,
        windowLengthMs: Long,
        lastBurstAt: Long,
        fruitless: Int,
        unreachedSince: Long?,
        inGroup: Boolean,
        attemptsLastHour: Int,
        rejoinUntil: Long = 0L
    ): Boolean {
        // While rejoining, the unreached grace does not apply.
        val rejoin = now < rejoinUntil
        if (inGroup || (unreachedSince == null && !rejoin) || attemptsLastHour >= MaxAttemptsPerHour) {
            return false
        }
        // Inside a window, one burst per window.
        if (inWindow(now, windowOpenAt, windowLengthMs)) {
            return lastBurstAt < windowOpenAt!!
        }
        val every = lookEvery(mode, fruitless)
        if (every == 0L || !rejoin && now - unreachedSince!! < UnreachedGraceMs) {
            return false
        }
        val slot = Math.floorDiv(now, every) * every
        return lastBurstAt < slot && now - slot < WaitOwnerMs
    }

    fun burstEnd(startedAt: Long, windowOpenAt: Long?, windowLengthMs: Long): Long =
        if (inWindow(startedAt, windowOpenAt, windowLengthMs)) windowOpenAt!! + windowLengthMs
        else maxOf(Math.floorDiv(startedAt, 30_000L) * 30_000L + 20_000L, startedAt + 5_000L)

    fun ownerListens(now: Long, mode: Mode, windowOpenAt: Long?, windowLengthMs: Long): Boolean {
        if (inWindow(now, windowOpenAt, windowLengthMs)) return true
        val every = lookEvery(mode, 0)
        return every != 0L && now - Math.floorDiv(now, every) * every < BurstMs
    }

    enum class Keep { Keep, Drop }

    // A group that carried nothing is kept for ProveMs after forming; an active one until it
    // has been idle for IdleActiveMs. Otherwise it is kept while a window is open, and after
    // that only while flow, the window's end and the last carried data are all recent.
    fun keep(
        now: Long,
        active: Boolean,
        formedAt: Long,
        carriedAt: Long,
        clientsAt: Long,
        flowAt: Long,
        windowEndAt: Long?
    ): Keep {
        val usedAt = if (active) maxOf(carriedAt, clientsAt) else carriedAt
        if (usedAt == 0L) {
            return if (now - formedAt > ProveMs) Keep.Drop else Keep.Keep
        }
        if (active) {
            return if (now - usedAt > IdleActiveMs) Keep.Drop else Keep.Keep
        }
        // The group is kept while a window is open.
        if (windowEndAt != null && now < windowEndAt) return Keep.Keep
        val end = windowEndAt ?: formedAt
        return if (
            now - flowAt < FlowQuietMs &&
            now - end < ExtendMaxMs &&
            now - carriedAt < SlotMs
        ) Keep.Keep else Keep.Drop
    }
}
