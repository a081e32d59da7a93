/*
 * Shares one low-latency BLE scan among every caller and keeps track of the phone's advertisers. A
 * caller either holds the scan or subscribes a keyed listener. Either one makes ensureScanning
 * start the single scan through the rate limiter, and the last release or unsubscribe stops it in
 * maybeStop. Results pass through deliver to every listener in fan. Starts the limiter defers, and
 * scans that fail, are retried on a private handler thread while the scan is still wanted.
 * startAdvert and stopAdvert pause and resume the lock-step advert around other adverts, and
 * pausedFor records which tags caused each pause.
 */
package com.brarator.android.fieldtest

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelUuid
import android.os.SystemClock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The one BLE scanner the Bluetooth steps share. Android silently starves an app that
 * starts more than 5 scans per 30 s, so a single scan inside the kit fans its results
 * out to every listener, and nothing in the kit may start a scan except through [limiter].
 */
object BleRadio {

    /**
     * Kept from the last ensureScanning so that maybeStop can reach the scanner that the scan was
     * started on.
     */
    private var adapter: BluetoothAdapter? = null
    /**
     * Non-null only after startScan returned without throwing; onScanFailed compares against it by
     * identity.
     */
    private var callback: ScanCallback? = null
    /**
     * Written from the scan callback and read by diagnostics, as are lastResultAt, lastScanError
     * and results.
     */
    @Volatile private var failures = 0
    /**
     * Guarded by lock; counts hold calls that have not yet been released.
     */
    private var holders = 0
    @Volatile private var lastResultAt = 0L
    @Volatile private var lastScanError: String? = null
    /**
     * True while a deferred start is posted, so ensureScanning does not start a second scan
     * alongside it.
     */
    private var pendingStart = false
    @Volatile private var results = 0L

    val limiter = ScanRateLimiter()

    val fan = FanOut<ScanResult>()

    val slots = AdvertSlots()

    /**
     * Guards holders, callback, pendingStart and pausedFor, and every call into startLocked.
     */
    private val lock = Any()

    // Tags whose advert start paused the lock-step advert.
    private val pausedFor = LinkedHashSet<String>()

    /**
     * Created on first use; it runs deferred starts and failure retries so callers never sleep
     * waiting for them.
     */
    private val handler by lazy {
        val thread = HandlerThread("fieldtest-ble-radio")
        thread.start()
        Handler(thread.looper)
    }

    /**
     * The hold is counted even when an error message comes back, so every hold still needs a
     * matching release.
     */
    fun hold(context: Context): String? {
        synchronized(lock) { holders++ }
        return ensureScanning(context)
    }

    /**
     * Clamped at zero so that an extra release cannot drive the count negative and keep the scan
     * from stopping.
     */
    fun release() {
        synchronized(lock) {
            holders = (holders - 1).coerceAtLeast(0)
        }
        maybeStop()
    }

    /**
     * Returns the same as hold: null when a scan is running, started or deferred, otherwise the
     * reason it could not start.
     */
    fun subscribe(context: Context, key: String, listener: (ScanResult) -> Unit): String? {
        fan.add(key, listener)
        return ensureScanning(context)
    }

    fun unsubscribe(key: String) {
        fan.remove(key)
        maybeStop()
    }

    // Any hold or listener keeps the one scan alive.
    private fun wanted() = holders > 0 || fan.size > 0

    /**
     * Returns early when a scan is already running or pending, so repeated holds do not spend
     * rate-limit starts.
     */
    private fun ensureScanning(context: Context): String? = synchronized(lock) {
        if (callback != null || pendingStart) return null
        val a = context.getSystemService(BluetoothManager::class.java)?.adapter
            ?: return "no Bluetooth adapter"
        if (!a.isEnabled) return "Bluetooth is off"
        adapter = a
        startLocked(a)
    }

    /**
     * Must be called with lock held; the deferred and retry lambdas take the lock before calling
     * it.
     */
    private fun startLocked(a: BluetoothAdapter): String? {
        // A wait of 0 means start now. For example, a wait of 4000 posts the start 4 s later and
        // returns null right away.
        val wait = limiter.tryStart(SystemClock.elapsedRealtime())
        if (wait > 0) {
            pendingStart = true
            Kit.log("Bluetooth: scan start deferred by ${ReportFormat.seconds(wait)} " +
                "(kit limit: ${limiter.maxStarts} scan starts per 30 s; " +
                "Android silently starves an app that starts more than 5)")
            handler.postDelayed({
                synchronized(lock) {
                    pendingStart = false
                    // Checked again when the post runs: everyone may have released during the
                    // wait, or another path may have started the scan.
                    if (callback == null && wanted()) {
                        startLocked(a)?.let { Kit.log("Bluetooth: the deferred scan start failed: $it") }
                    }
                }
            }, wait)
            return null
        }
        val sc = a.bluetoothLeScanner ?: return "no LE scanner on this phone"
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                result?.let { deliver(it) }
            }

            override fun onBatchScanResults(list: MutableList<ScanResult>?) {
                // Only the first 50 results of a batch are delivered.
                list?.take(50)?.forEach { deliver(it) }
            }

            override fun onScanFailed(errorCode: Int) {
                failures++
                lastScanError = scanError(errorCode)
                Kit.log("Bluetooth: the shared scan failed ($lastScanError)")
                // Returns before callback is cleared, so the scan already running stays recorded
                // as the shared one.
                if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) return
                // Compared by identity so a failure reported by an older callback cannot clear a
                // newer scan.
                synchronized(lock) { if (callback === this) callback = null }
                // Try again later if the scan is still wanted.
                handler.postDelayed({
                    synchronized(lock) {
                        // Skipped when a deferred start is already pending, so only one start path
                        // is ever queued.
                        if (callback == null && !pendingStart && wanted()) startLocked(a)
                    }
                }, 5_000)
            }
        }
        // Filters are OR'd together.
        val filters = listOf(
            ScanFilter.Builder().setServiceData(
                ParcelUuid(BleStep.SERVICE), byteArrayOf(27), byteArrayOf(-1)).build(),
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(BlePipe.SERVICE)).build(),
            ScanFilter.Builder().setServiceUuid(ParcelUuid(BleProbe.SERVICE)).build(),
        )
        // A result passes if any filter matches: service data under BleStep.SERVICE whose first
        // byte matches under mask -1, or the BlePipe or BleProbe service UUID. If startScan
        // throws, callback stays null, so the next hold or subscribe tries again.
        return try {
            sc.startScan(filters, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb)
            callback = cb
            Kit.log("Bluetooth: shared scan started " +
                "(${limiter.startsWithin(SystemClock.elapsedRealtime())} start(s) in the last 30 s)")
            null
        } catch (e: Exception) {
            describe(e)
        }
    }

    /**
     * Runs on the scanner's callback thread; it stamps the time and count first, then fans the
     * result out.
     */
    private fun deliver(r: ScanResult) {
        lastResultAt = SystemClock.elapsedRealtime()
        results++
        fan.dispatch(r)
    }

    /**
     * Errors from stopScan are swallowed and callback is cleared anyway. A pending deferred start
     * is not cancelled here, but its post re-checks wanted().
     */
    private fun maybeStop() {
        synchronized(lock) {
            if (wanted()) return
            callback?.let { runCatching { adapter?.bluetoothLeScanner?.stopScan(it) } }
            if (callback != null) Kit.log("Bluetooth: shared scan stopped (nobody needs it)")
            callback = null
        }
    }

    /**
     * Turns failure codes into names for the log and diagnostics; code 6 is matched by its number.
     */
    private fun scanError(code: Int) = when (code) {
        ScanCallback.SCAN_FAILED_ALREADY_STARTED -> "ALREADY_STARTED"
        ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED ->
            "APPLICATION_REGISTRATION_FAILED (often: too many scans started)"
        ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED -> "FEATURE_UNSUPPORTED"
        ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> "INTERNAL_ERROR"
        ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES -> "OUT_OF_HARDWARE_RESOURCES"
        6 -> "SCANNING_TOO_FREQUENTLY"
        else -> "error $code"
    }

    /**
     * Starts an advert and waits for its outcome. When the slots say room can be made,
     * the lock-step advert is paused and the start is tried once more.
     */
    fun startAdvert(
        a: BluetoothAdapter,
        tag: String,
        settings: AdvertiseSettings,
        data: AdvertiseData,
        response: AdvertiseData?,
    ): Pair<AdvertiseCallback?, String> {
        val advertiser = a.bluetoothLeAdvertiser ?: return null to "no LE advertiser on this phone"
        // At most two attempts. The second runs only when the slots said room can be made and the
        // lock-step advert has been paused.
        for (attempt in 1 until 3) {
            // Stays -1 if neither callback fires before the wait ends.
            val code = AtomicInteger(-1)
            val latch = CountDownLatch(1)
            val cb = object : AdvertiseCallback() {
                override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
                    code.set(0)
                    latch.countDown()
                }

                override fun onStartFailure(errorCode: Int) {
                    code.set(errorCode)
                    latch.countDown()
                }
            }
            try {
                if (response != null) advertiser.startAdvertising(settings, data, response, cb)
                else advertiser.startAdvertising(settings, data, cb)
            } catch (e: Exception) {
                Kit.log("Bluetooth: advertiser for $tag could not start: ${describe(e)}")
                return null to describe(e)
            }
            // After 10 s with no outcome, c is still -1 and counts as a failure, so the advert is
            // stopped below.
            latch.await(10, TimeUnit.SECONDS)
            val c = code.get()
            if (c == 0) {
                slots.started(tag)
                return cb to "ok"
            }
            runCatching { advertiser.stopAdvertising(cb) }
            // The slots decide from the tag and the code whether pausing the lock-step advert
            // could free room.
            val makeRoom = slots.failed(tag, c)
            Kit.log("Bluetooth: advertiser for $tag refused: ${AdvertSlots.name(c)}; " +
                "advertisers now: ${slots.describe()}")
            if (!makeRoom || attempt == 2) return null to AdvertSlots.name(c)
            // The tag is recorded before the pause, so stopAdvert knows this tag must go before
            // the advert resumes.
            synchronized(lock) { pausedFor.add(tag) }
            Kit.step?.pauseAdvertising()
            Kit.log("Bluetooth: paused the lock-step advert to make room for $tag " +
                "(the other phone cannot follow lock-step meanwhile)")
        }
        return null to "not started"
    }

    /**
     * With a null cb, only the slot and pause bookkeeping are updated.
     */
    fun stopAdvert(a: BluetoothAdapter?, tag: String, cb: AdvertiseCallback?) {
        if (cb != null) runCatching { a?.bluetoothLeAdvertiser?.stopAdvertising(cb) }
        slots.stopped(tag)
        // The lock-step advert comes back once nothing it was paused for remains.
        val resume = synchronized(lock) { pausedFor.remove(tag) && pausedFor.isEmpty() }
        if (resume) Kit.step?.resumeAdvertising()
    }

    /** One-line scanner and advertiser state. */
    fun diagnostics(): String {
        val now = SystemClock.elapsedRealtime()
        // Read under lock so that callback and pendingStart are seen together.
        val scanner = synchronized(lock) {
            if (callback != null) "on (one shared scan, low latency; users: " +
                fan.keys().joinToString(", ").ifEmpty { "none" } + ")"
            else if (pendingStart) "start deferred by the rate limit"
            else "off"
        }
        val last = lastResultAt
        // Measured against elapsedRealtime; 0 means no result has arrived since the app started.
        val idle = if (last == 0L) "none yet" else "${ReportFormat.seconds(now - last)} ago"
        return "scanner $scanner; scan starts in the last 30 s: ${limiter.startsWithin(now)} " +
            "(${limiter.total} since the app started, ${limiter.deferred} deferred by the kit's " +
            "limit of ${limiter.maxStarts} per 30 s); last scan result: $idle ($results in all)" +
            (if (failures > 0) "; scan failures: $failures, last $lastScanError" else "") +
            "; advertisers: ${slots.describe()}"
    }

}
