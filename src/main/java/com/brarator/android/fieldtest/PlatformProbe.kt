/*
 * Gathers device facts and pass/fail probes for one field-test report through the given Ctx. run
 * walks the device, battery, alarm, notification, foreground-service, StrongBox and keystore
 * checks in a fixed order, each as a fact or probe lambda. SDK checks guard every call that needs
 * a newer platform. The foreground-service and keystore steps live in private helpers. The
 * keystore probe uses its own alias and deletes it before and after use, so no test key is left
 * behind.
 */
package com.brarator.android.fieldtest

import android.app.ActivityManager
import android.app.AlarmManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import androidx.webkit.WebViewCompat
import com.brarator.android.KeystoreSealer
import java.security.KeyStore
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory

/** Device facts and platform probes. */
object PlatformProbe {
    /**
     * Only the keystore probe uses this alias, and it is deleted both on entry and in the finally
     * block.
     */
    private const val TEST_ALIAS = "brarator-fieldtest-v1"

    fun run(ctx: Ctx) {
        val c = ctx.context
        // --- device ---
        ctx.fact("model") { "${Build.MANUFACTURER} / ${Build.BRAND} / ${Build.MODEL} (device ${Build.DEVICE}, product ${Build.PRODUCT})" }
        ctx.fact("android") { "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})" }
        ctx.fact("security patch") { Build.VERSION.SECURITY_PATCH }
        ctx.fact("ABIs") { Build.SUPPORTED_ABIS.joinToString(", ") }
        ctx.fact("RAM") {
            val am = c.getSystemService(ActivityManager::class.java)
            // Dividing by 1048576 gives whole MiB, so 3221225472 bytes becomes 3072 MB.
            val mi = ActivityManager.MemoryInfo(); am.getMemoryInfo(mi)
            "total ${mi.totalMem / 1048576} MB, available ${mi.availMem / 1048576} MB, app heap class ${am.memoryClass} MB" +
                (if (am.isLowRamDevice) ", LOW-RAM device" else "")
        }
        ctx.fact("CPU cores") { Runtime.getRuntime().availableProcessors() }
        ctx.probe("webview.package") {
            val p = WebViewCompat.getCurrentWebViewPackage(c)
            if (p == null) fail("no WebView package") else pass("${p.packageName} ${p.versionName}")
        }
        ctx.fact("app version") {
            val pi = c.packageManager.getPackageInfo(c.packageName, 0)
            // longVersionCode exists from SDK 28 on, and older devices fall back to the int
            // versionCode.
            val code = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
            "${pi.versionName} ($code)"
        }

        // --- battery optimization ---
        ctx.probe("battery.optimisation_exempt") {
            val pm = c.getSystemService(PowerManager::class.java)
            if (pm.isIgnoringBatteryOptimizations(c.packageName)) pass("yes, the app is exempt")
            else fail("not exempt: Android may delay the shared sync windows (answer 'Allow' in the main app, or Settings > Apps > Relaypoint > Battery > Unrestricted)")
        }

        // --- exact alarms / notifications ---
        ctx.fact("exact-alarm question (main app)") {
            // A stored time of 0 or less counts as never asked and is passed as null. Any other
            // time is formatted in the root locale, so the text does not depend on the device
            // language.
            ExactAlarmNote.question(
                Build.VERSION.SDK_INT,
                c.getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean("askedExactAlarms", false),
                c.getSharedPreferences("ui", Context.MODE_PRIVATE).getLong("askedExactAlarmsAt", 0L)
                    .takeIf { it > 0 }?.let { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(it)) },
            )
        }
        ctx.probe("alarms.exact_allowed") {
            // Before SDK 31 there is no exact-alarm permission, so the probe passes without
            // touching AlarmManager.
            if (Build.VERSION.SDK_INT < 31) pass("always allowed before Android 12")
            else {
                val pm = c.getSystemService(PowerManager::class.java)
                val am = c.getSystemService(AlarmManager::class.java)
                val exact = am.canScheduleExactAlarms()
                // The message combines the exact-alarm grant with the battery-exemption state, but
                // pass or fail depends on the grant alone.
                val msg = ExactAlarmNote.state(exact, pm.isIgnoringBatteryOptimizations(c.packageName))
                if (exact) pass(msg) else fail(msg)
            }
        }
        ctx.probe("notifications.permission") {
            if (Build.VERSION.SDK_INT < 33) pass("not needed before Android 13")
            else if (ctx.granted("android.permission.POST_NOTIFICATIONS")) pass("granted")
            else denied("POST_NOTIFICATIONS not granted (the node's notification is hidden; the service still runs)")
        }

        // --- foreground service ---
        foregroundService(ctx)

        // --- StrongBox feature ---
        ctx.fact("StrongBox (FEATURE_STRONGBOX_KEYSTORE)") {
            // On SDK 28 and later this reports the feature flag as true or false, and on older
            // devices a text note.
            if (Build.VERSION.SDK_INT >= 28) c.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
            else "n/a (< Android 9)"
        }

        // --- Keystore seal/open on a test alias ---
        keystore(ctx)
    }

    private fun foregroundService(ctx: Ctx) {
        // The status is read once, before the probe body runs. If awaitRunning returns null, a
        // plain status() is used instead, and a null from both becomes the "did not answer"
        // failure.
        val st = Kit.node.awaitRunning(5000L) ?: Kit.node.status()
        ctx.probe("node.foreground_service") {
            if (st == null) fail("the node process did not answer")
            else if (!st.optBoolean("service")) fail("NodeService is not running in the node process")
            else if (!st.optBoolean("foreground")) fail("NodeService runs but is NOT in the foreground (it will be killed in the background)")
            else {
                // foregroundServiceType: connectedDevice (0x10) set?
                val t = st.optInt("fgType", -2)
                // Bit 0x10 marks connectedDevice. For t = 24 (0x10 | 0x08) the bit is set and the
                // probe passes, while t = 8 lacks the bit and fails at the check below. A value of
                // -1 is reported as the pre-Android-10 case.
                val typeOk = when {
                    t == -1 -> "type n/a (< Android 10)"
                    t and 0x10 != 0 -> "type connectedDevice accepted ($t)"
                    else -> "UNEXPECTED type $t"
                }
                // Only a non-negative type can fail here, so the -1 case still passes.
                if (t >= 0 && t and 0x10 == 0) fail("in the foreground, but $typeOk")
                else pass("in the foreground, $typeOk; node running=${st.optBoolean("running")}, node pid ${st.optInt("pid")}")
            }
        }
        ctx.fact("running services (ActivityManager)") {
            @Suppress("DEPRECATION")
            val services = ctx.context.getSystemService(ActivityManager::class.java).getRunningServices(50)
                .filter { it.service.packageName == ctx.context.packageName }
            services.joinToString("; ") { "${it.service.shortClassName} process=${it.process} foreground=${it.foreground}" }
                .ifEmpty { "(none listed)" }
        }
    }

    private fun keystore(ctx: Ctx) {
        ctx.probe("keystore.seal_open") {
            val ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null)
            // This removes a key left over from an earlier run, so the first seal below really
            // creates a fresh key.
            runCatching { ks.deleteEntry(TEST_ALIAS) }
            try {
                val sealer = KeystoreSealer(TEST_ALIAS)
                val secret = ByteArray(64); SecureRandom().nextBytes(secret)
                // The timings are nanoTime deltas. The first interval includes creating the key,
                // and the second is a plain seal with the existing key.
                val t0 = System.nanoTime()
                val sealed = sealer.seal(secret)           // creates the key in the AndroidKeyStore (the first call)
                val t1 = System.nanoTime()
                val sealed2 = sealer.seal(secret)          // reuses the key
                val t2 = System.nanoTime()
                val opened = sealer.open(sealed2)
                val t3 = System.nanoTime()
                // the first packet must stay readable too
                if (!opened.contentEquals(secret) || !sealer.open(sealed).contentEquals(secret)) {
                    fail("round trip returned different bytes")
                } else {
                    // Security level of the key, read from its KeyInfo
                    val entry = ks.getKey(TEST_ALIAS, null) as SecretKey
                    // The KeyInfo comes from the AndroidKeyStore SecretKeyFactory for the key's
                    // own algorithm.
                    val fact = SecretKeyFactory.getInstance(entry.algorithm, "AndroidKeyStore")
                        .getKeySpec(entry, KeyInfo::class.java) as KeyInfo
                    // securityLevel needs SDK 31, and earlier devices only report whether the key
                    // is inside secure hardware.
                    val level = if (Build.VERSION.SDK_INT >= 31)
                        when (fact.securityLevel) {
                            KeyProperties.SECURITY_LEVEL_STRONGBOX -> "StrongBox"
                            KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "TEE"
                            KeyProperties.SECURITY_LEVEL_SOFTWARE -> "software"
                            else -> "level ${fact.securityLevel}"
                        }
                    else @Suppress("DEPRECATION") (if (fact.isInsideSecureHardware) "secure hardware" else "software")
                    pass("key in $level; create+seal ${Stats.num(Stats.ms(t1 - t0))} ms, seal ${Stats.num(Stats.ms(t2 - t1))} ms, open ${Stats.num(Stats.ms(t3 - t2))} ms")
                }
            } finally {
                // This runs even when sealing throws, so the test key never outlives the probe.
                runCatching { ks.deleteEntry(TEST_ALIAS) }
            }
        }
    }
}
