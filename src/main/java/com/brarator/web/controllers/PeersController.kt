/*
 * Serves HTTP routes that list, add and remove manual peer addresses, and that start, poll and
 * stop a manual link sweep on the UDP transport. Every route reads from the shared TransportHub,
 * whose endpoints and udpTransport may each be null, so each route picks its own reply for that
 * case. Routes with a body bind and validate it and call ensureValid before checking the user. The
 * companion turns sweep status and NAT type into JSON objects that several routes share.
 */
package com.brarator.web.controllers

import com.brarator.net.DotNetIp
import com.brarator.net.NatType
import com.brarator.net.StunMapping
import com.brarator.net.SweepRate
import com.brarator.net.SweepStatus
import com.brarator.net.TransportHub
import com.brarator.protocol.Clock
import com.brarator.web.Router
import com.brarator.web.WebJson
import com.brarator.web.abstractions.ICurrentUserAccessor
import com.brarator.web.brarator.Ids

// API for the manually added peers and the manual link sweep.
class PeersController(
    caller: ICurrentUserAccessor,
    private val hub: TransportHub
) : ChatControllerBase(caller) {
    override fun register(router: Router) {
        router.get("api/peers") { _ ->
            this.tryGetUser() ?: return@get unauthorized()
            // With no endpoints the reply holds only empty mine and peers lists, so public_ipv4,
            // port_kept, link and nat_type are absent rather than null.
            val ep = hub.endpoints ?: return@get ok(WebJson.Obj("mine" to emptyList<Any>(), "peers" to emptyList<Any>()))
            val now = Clock.nowMs()

            val pub = ep.publicV4Endpoint
            val publicIpv4 = pub?.let {
                // Only an Independent mapping includes the port. Any other mapping formats just
                // the address.
                if (ep.publicMapping == StunMapping.Independent) DotNetIp.formatEndpoint(it)
                else DotNetIp.format(it.address)
            }
            // This has three values: true for Independent, false for Dependent, and null for any
            // other mapping or when there is no public endpoint.
            val portKept = pub?.let {
                when (ep.publicMapping) {
                    StunMapping.Independent -> true
                    StunMapping.Dependent -> false
                    else -> null
                }
            }
            val link = hub.udpTransport?.manualLinkStatus()
            val nat = hub.udpTransport?.natType()

            val mine = ep.shareableAddresses().map { (addr, kind) ->
                WebJson.Obj("address" to addr, "kind" to kind)
            }
            val peers = ep.manualPeers().map { p ->
                // First resolved endpoint that maps to a known identity.
                val who = p.resolved.firstNotNullOfOrNull { hub.identityAt(it.address) }
                // heard_ago_ms is null when lastHeard is 0. Otherwise it is clamped at 0, so
                // lastHeard 1500 with now 1000 gives 0 rather than -500.
                WebJson.Obj(
                    "address" to p.address,
                    "label" to p.label,
                    "resolved" to p.resolved.map { DotNetIp.formatEndpoint(it) },
                    "heard_ago_ms" to if (p.lastHeard == 0L) null else maxOf(0L, now - p.lastHeard),
                    "linked_to" to who?.let { Ids.of(it) },
                    "error" to p.error
                )
            }
            // link and nat_type are null when there is no UDP transport, while the other keys are
            // still filled.
            ok(
                WebJson.Obj(
                    "public_ipv4" to publicIpv4,
                    "port_kept" to portKept,
                    "link" to link?.let { sweepDto(it) },
                    "nat_type" to nat?.let { natDto(it) },
                    "mine" to mine,
                    "peers" to peers
                )
            )
        }

        router.post("api/peers") { c ->
            val body = bodyOf(
                c, "Brarator.Web.Controllers.AddPeerRequest",
                AddPeerRequest::read, { b, c -> b.validate(c) }
            )
            c.ensureValid()
            tryGetUser() ?: return@post unauthorized()
            // A missing body or address becomes an empty string. Null endpoints also gives a null
            // address, which ends in the same 400 reply as an address addManual rejects.
            val address = hub.endpoints?.addManual(body?.address ?: "", body?.label)
            if (address != null) {
                ok(WebJson.Obj("address" to address))
            } else {
                badRequest(
                    WebJson.Obj("error" to "That isn't an address. Use an IPv6 or IPv4 address (optionally with :port) or a host name.")
                )
            }
        }

        router.post("api/peers/link") { c ->
            val body = bodyOf(
                c, "Brarator.Web.Controllers.ManualLinkRequest",
                ManualLinkRequest::read, { b, c -> b.validate(c) }
            )
            c.ensureValid()
            tryGetUser() ?: return@post unauthorized()
            val udp = hub.udpTransport ?: return@post badRequest(
                WebJson.Obj("error" to "Networking is not running on this device.")
            )
            // faster set to true picks a fixed rate of 1000. False or a missing body uses
            // SweepRate.defaultRate.
            val rate = if (body?.faster == true) 1000 else SweepRate.defaultRate
            // A null result means the sweep started, and the reply is the status read right after.
            // A non-null result is the message sent back with 400.
            val error = udp.startManualLink(body?.address ?: "", rate)
            if (error == null) {
                ok(sweepDto(udp.manualLinkStatus()))
            } else {
                badRequest(WebJson.Obj("error" to error))
            }
        }

        router.get("api/peers/link") { _ ->
            tryGetUser() ?: return@get unauthorized()
            // Without a transport this poll replies 404, while starting a sweep replies 400.
            val udp = hub.udpTransport ?: return@get notFound()
            ok(sweepDto(udp.manualLinkStatus()))
        }

        router.delete("api/peers/link") { _ ->
            tryGetUser() ?: return@delete unauthorized()
            // This always replies 204, even when there is no transport to stop.
            hub.udpTransport?.stopLinks()
            noContent()
        }

        router.delete("api/peers") { c ->
            val address = c.queryRequiredString("address")
            c.ensureValid()
            tryGetUser() ?: return@delete unauthorized()
            val ep = hub.endpoints
            // The reply is 404 both when endpoints is null and when removeManual reports nothing
            // removed.
            if (ep != null && ep.removeManual(address)) noContent() else notFound()
        }
    }

    companion object {
        /**
         * sweep_size is always 64512, whatever the status holds.
         */
        fun sweepDto(status: SweepStatus) = WebJson.Obj(
            "state" to status.state,
            "kind" to status.kind,
            "target" to status.target,
            "sent" to status.sent,
            "sweeps" to status.sweeps,
            "progress" to status.sweepProgress,
            "sweep_size" to 64512,
            "elapsed_ms" to status.elapsedMs,
            "max_ms" to status.maxMs,
            "rate" to status.rate,
            "connected_to" to status.connectedTo,
            "mode" to status.mode,
            "mode_reason" to status.reason
        )

        /**
         * Each field is copied under its snake_case key with no change.
         */
        fun natDto(nat: NatType) = WebJson.Obj(
            "label" to nat.label,
            "qualifier" to nat.qualifier,
            "reason" to nat.reason,
            "title" to nat.title,
            "color" to nat.color,
            "explanation" to nat.explanation,
            "ipv6" to nat.ipv6,
            "ipv6_text" to nat.ipv6Text
        )
    }
}
