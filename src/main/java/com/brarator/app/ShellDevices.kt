/*
 * Dispatches device-management shell commands by name and writes one reply line to out that starts
 * with "OK" or "ERR". Pairing commands go through invites and join, while listing, primary
 * changes, proposals and seizures go through node. Device, proposal and change identifiers are
 * passed in as b64 text and decoded with unb64, and results are encoded back with b64. devicesJson
 * builds one JSON object from node.myDevices() and uses deviceJson for every device, both at the
 * top level and inside each proposal.
 */
package com.brarator.app

import com.brarator.dag.ChatNode
import com.brarator.protocol.b64
import com.brarator.protocol.unb64
import com.brarator.protocol.json.JsonArray
import com.brarator.protocol.json.JsonNode
import com.brarator.protocol.json.JsonObject
import com.brarator.protocol.json.JsonValue

/** `x.device.*` shell commands: pairing, listing and managing this person's devices, and the
 *  primary-device proposals, votes and seizures. */
internal fun Shell.dispatchDevices(command: String, rest: String) {
  // Trimming lets exact checks such as arg == "remove" and every unb64 call work when the argument
  // has surrounding spaces.
  val arg = rest.trim()
  when (command) {
    "code" -> out.println(invites.joinerPairingCode?.let { "OK $it" } ?: "ERR no pairing code yet")
    "pending" -> {
      val arr = JsonArray()
      for (p in invites.pendingPairings()) {
        val o = JsonObject()
        o.set("device", b64(p.device)); o.set("name", p.name); o.set("code", p.code)
        arr.add(o)
      }
      out.println("OK ${arr.toJsonString()}")
    }
    "confirm" -> {
      // Expects "<b64 device> <answer>", and repeated spaces are dropped by the filter. Any answer
      // other than "yes" declines the pairing. With any part count other than 2, answerPairing is
      // never called and the reply is ERR.
      val parts = arg.split(' ').filter { it.isNotEmpty() }
      val done = parts.size == 2 &&
        invites.answerPairing(unb64(parts[0]), parts[1] == "yes")
      out.println(if (done) "OK" else "ERR nothing waiting for that device")
    }
    "list" -> out.println("OK ${devicesJson().toJsonString()}")
    "pair" -> {
      // Once any devices exist, only the primary may host a pairing.
      val view = node.myDevices()
      // An empty device list lets any device host the first pairing, so a person can start with
      // one device.
      if (view.devices.isNotEmpty() && !view.iAmPrimary) {
        out.println("ERR only the primary adds devices")
      } else out.println("OK ${join.hostPairing()}")
    }
    "fresh" -> out.println("OK ${b64(node.freshDeviceKey())}")
    "propose" -> {
      // Empty segments are dropped, so "a,,b," yields two device ids. A null changeId from
      // proposePrimary is reported as refused.
      val devices = arg.split(',').filter { it.isNotEmpty() }.map { unb64(it) }
      val changeId = node.proposePrimary(devices)
      out.println(if (changeId != null) "OK ${b64(changeId)}" else "ERR refused")
    }
    "agree" -> out.println(if (node.agreeProposal(unb64(arg))) "OK" else "ERR refused")
    "primary" -> out.println(if (node.makePrimary(unb64(arg))) "OK" else "ERR refused")
    "remove" -> out.println(if (node.removeDevice(unb64(arg))) "OK" else "ERR refused")
    "name" -> { invites.deviceName = arg; out.println("OK") }
    "seize" -> {
      val changeId = node.proposeSeize()
      out.println(if (changeId != null) "OK ${b64(changeId)}" else "ERR refused")
    }
    "takeover" -> out.println(if (node.takeOver()) "OK" else "ERR refused")
    "cancel" -> out.println(if (node.cancelSeize(arg == "remove")) "OK" else "ERR refused")
    else -> out.println("ERR unknown x.device.$command")
  }
}

/**
 * Both the top-level device list and each proposal's device list use this, so they share the same
 * JSON shape.
 */
private fun deviceJson(d: ChatNode.DeviceView): JsonNode {
  val o = JsonObject()
  o.set("device", b64(d.device)); o.set("name", d.name)
  o.set("primary", d.primary); o.set("me", d.me); o.set("since", d.since)
  return o
}

private fun Shell.devicesJson(): JsonObject {
  val view = node.myDevices()
  val o = JsonObject()
  o.set("person", b64(view.person)); o.set("me", b64(view.me))
  o.set("admitted", view.admitted); o.set("primary", view.iAmPrimary)
  o.set("networks", view.networks)
  val seize = view.seize
  // The "seize" key is always present and is set to JSON null when view.seize is null.
  if (seize == null) o.set("seize", null as JsonNode?)
  else {
    val so = JsonObject()
    so.set("id", b64(seize.id)); so.set("device", b64(seize.seizer))
    so.set("effective", seize.effectiveAt); so.set("mine", seize.mine)
    o.set("seize", so)
  }
  val devices = JsonArray()
  for (d in view.devices) devices.add(deviceJson(d))
  o.set("devices", devices)
  val proposals = JsonArray()
  for (p in view.proposals) {
    val po = JsonObject()
    po.set("id", b64(p.id)); po.set("primary", b64(p.primary))
    po.set("signed", p.signed); po.set("needed", p.needed)
    val signers = JsonArray()
    // Signers are listed as b64 strings next to the signed and needed counts taken from the
    // proposal.
    for (s in p.signers) signers.add(JsonValue.create(b64(s)))
    po.set("signers", signers)
    val pd = JsonArray()
    for (d in p.devices) pd.add(deviceJson(d))
    po.set("devices", pd)
    proposals.add(po)
  }
  o.set("proposals", proposals)
  return o
}
