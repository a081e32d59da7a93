/*
 * Answers string queries from a bound client with JSON or plain-text replies. query checks the
 * caller's uid and passes the string to answer. answer tests fixed verbs and prefixes in turn,
 * returns on the first match, and ends with {} for anything else. Most verbs read the
 * application's node runtime, which is null while the node is not running; others delegate to
 * keeper objects or trigger a rescan. An exception while answering comes back as a JSON error
 * field.
 */
package com.brarator.android.fieldtest

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Process
import com.brarator.android.NodeService
import com.brarator.android.BraratorApplication
import com.brarator.net.NetPlatform
import com.brarator.protocol.Log
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject

/**
 * A read-only window into the running node, for the control runner.
 *
 * Only callers running under this app's own uid are answered; anyone else gets an empty object.
 */
class NodeProbeService : Service() {

    override fun onBind(intent: Intent): IBinder = object : IFieldProbe.Stub() {
        override fun query(what: String?): String {
            // The uid check runs before answer, so a foreign caller sets off none of the verbs
            // with side effects, such as rescan or p2pkeep:start.
            if (Binder.getCallingUid() != Process.myUid()) return "{}"
            return try {
                // A null query becomes the empty string, which matches no verb and so gets {}.
                answer(what.orEmpty())
            } catch (e: Throwable) {
                // A status query must not take the calling shell down.
                JSONObject().put("error", describe(e)).toString()
            }
        }
    }

    private fun answer(what: String): String {
        val runtime = (application as BraratorApplication).runtime

        if (what == "status") {
            val out = JSONObject()
                .put("running", runtime != null)
                .put("pid", Process.myPid())
            // Whether the node service exists, whether it is in the foreground, and its foreground
            // type; -2 when there is no service state to report.
            val fg = NodeService.foregroundState()
            out.put("service", fg != null)
                .put("foreground", fg?.first ?: false)
                .put("fgType", fg?.second ?: -2)

            if (runtime != null) {
                val hub = runtime.host.hub
                // peerCount is read separately from the capped lists, so it can exceed the 50
                // peers listed; local endpoints stop at 20.
                out.put("peerCount", hub.peerCount)
                    .put("keyed", JSONArray(hub.peers().take(50)))
                    .put("local", JSONArray(hub.localEndpoints().take(20)))
            }
            // Each network adapter with its addresses and prefix lengths; a failure while listing
            // leaves whatever was gathered so far.
            val adapters = JSONArray()
            runCatching {
                NetPlatform.environment.adapters().forEach { a ->
                    adapters.put("${a.name} ${a.addresses.joinToString(",") { "${it.address.hostAddress}/${it.prefixLength}" }}")
                }
            }
            out.put("adapters", adapters)
            return out.toString()
        }

        // The recent log ring, so the control runner can read why something was refused.
        if (what.startsWith("log:")) {
            // Examples: log:20 gives 20 lines, log:0 gives 1, log:9999 gives 500, and log: or
            // log:x falls back to 100.
            val count = what.removePrefix("log:").toIntOrNull()?.coerceIn(1, 500) ?: 100
            return Log.recentLog(count).joinToString("\n")
        }

        // Ask the node to re-read the network it is attached to at once, and report the adapter
        // names Android now lists.
        if (what == "rescan") {
            if (runtime == null) return JSONObject().put("ok", false).put("why", "the node is not running").toString()
            runtime.host.udp.onNetworkChanged()
            runtime.host.nudge()
            val adapters = JSONArray()
            runCatching {
                NetPlatform.environment.adapters().forEach { adapters.put(it.name) }
            }
            return JSONObject().put("ok", true).put("adapters", adapters).toString()
        }

        // Start/restart, read, query and stop the keep-open probe (P2pKeeper).
        if (what == "p2pkeep:start") {
            // All four verbs delegate to P2pKeeper; result is returned as the string it gives, the
            // others as the text of the object returned.
            return P2pKeeper.start(applicationContext).toString()
        }
        if (what == "p2pkeep:result") {
            return P2pKeeper.startResult()
        }
        if (what == "p2pkeep:status") {
            return P2pKeeper.status(applicationContext).toString()
        }
        if (what == "p2pkeep:stop") {
            return P2pKeeper.stop(applicationContext).toString()
        }

        // WiFi Direct: this phone's role and the group it has (if any), for the control runner.
        if (what == "wifidirect") {
            // Our own published group id is kept only when it verifies.
            val s = NodeService.wifiDirectStatus()?.also { OwnedGroup.addId(it) }
                ?: JSONObject().put("state", "the node service is not running")
            // addId edits the status object in place before it is serialised, removing groupId
            // unless OwnedGroup verifies it.
            return s.toString()
        }

        // Arm, read and disarm the run-while-closed probe.
        if (what.startsWith("appsync:arm:")) {
            // Everything after appsync:arm: is passed to AppSyncKeeper.arm as it stands, even when
            // empty.
            return AppSyncKeeper.arm(applicationContext, what.removePrefix("appsync:arm:")).toString()
        }
        if (what == "appsync:result") return AppSyncKeeper.result(applicationContext)
        if (what == "appsync:disarm") return AppSyncKeeper.disarm(applicationContext).toString()

        // Direct health of the one link at a given IPv4 literal or hex-encoded IPv6 address.
        if (what.startsWith("link:") || what.startsWith("link6:")) {
            val address: InetAddress? = if (what.startsWith("link:")) {
                val text = what.removePrefix("link:")
                // Only text that passes the IPv4-literal check is converted; anything else, such
                // as a host name, yields null and the reply {}.
                if (Net.isIpv4Literal(text)) Net.v4(text) else null
            } else {
                // getByAddress does no name lookup; a byte array of a length other than 4 or 16
                // throws, and query reports that as an error.
                V6.parseHex(what.removePrefix("link6:"))?.let(InetAddress::getByAddress)
            }
            // An unparsable address and a stopped node both give {}, the same as an unknown verb;
            // known false means only that the hub has no link at that address.
            if (address == null || runtime == null) return "{}"
            val hub = runtime.host.hub
            val link = hub.linkStateAt(address) ?: return JSONObject().put("known", false).toString()
            // Both ages use the hub's diagnostics clock: with now at 5000 and lastHeardMs at 3800,
            // heardAgoMs is 1200.
            val now = hub.diagnosticsNowMs()
            return JSONObject()
                .put("known", true)
                .put("keyed", link.keyed)
                .put("confirmed", link.confirmed)
                .put("usable", link.usable)
                // -1 when the link has never heard from the peer / never sealed anything.
                .put("heardAgoMs", if (link.lastHeardMs == 0L) -1L else now - link.lastHeardMs)
                .put("sealedAgoMs", if (link.lastSealedMs == 0L) -1L else now - link.lastSealedMs)
                .toString()
        }
        return "{}"
    }
}
