/*
 * Turns one line of shell input into a call on the node, the join service, the UDP link layer or
 * the peer hub, and prints a one-line reply starting with OK, ERR, STATE or ECHO. dispatchMachine
 * is the entry point: it switches on the command word, splits the remaining text into
 * space-separated fields, decodes identifiers with unb64, and picks the reply from the boolean,
 * null or pair each call returns. Words under x.device. and x.evil. go to separate dispatchers,
 * the second only when allowEvil is set. The rest of the code builds JSON views: snapshot walks
 * every network, channel and post through the repository and adds database counts, traffic, clock,
 * sync-tree and address data. Small helpers turn status objects into JsonObject values.
 */
package com.brarator.app

import com.brarator.dag.DagChannelKind
import com.brarator.dag.DagTransactionCommand
import com.brarator.dag.NetworkRoot
import com.brarator.net.DotNetIp
import com.brarator.net.NatType
import com.brarator.net.RecallPolicy
import com.brarator.net.SweepStatus
import com.brarator.net.Traffic
import com.brarator.protocol.ByteUtil
import com.brarator.protocol.b64
import com.brarator.protocol.json.JsonArray
import com.brarator.protocol.json.JsonNode
import com.brarator.protocol.json.JsonObject
import com.brarator.protocol.json.JsonValue
import com.brarator.protocol.unb64
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.NoSuchFileException

/**
 * Each branch prints its reply to out rather than returning it, and usage errors print ERR usage
 * and return at once. Many branches index parts directly, so a missing field or bad base64 throws
 * out of this function with no reply. The same happens with an unknown kind in x.root.sign.
 * Unknown words reach the else branch.
 */
internal fun Shell.dispatchMachine(command: String, rest: String) {
    when (command) {
        "x.send" -> {
            // At most two fields, so the second field keeps the rest of the line and a message may
            // contain spaces, while the first is the base64 channel id.
            val parts = splitKeep(rest, ' ', 2)
            if (parts.size < 2) { out.println("ERR usage"); return }
            // The channel id is decoded before sending; a false result from sendMessage becomes
            // ERR send failed.
            out.println(if (node.sendMessage(unb64(parts[0]), parts[1])) "OK" else "ERR send failed")
        }
        "x.react" -> {
            // Empty fields are dropped, so repeated spaces between the three arguments are
            // harmless.
            val parts = splitRemoveEmpty(rest, ' ')
            // Because of the && short-circuit, a field count other than three skips the submit and
            // reports ERR refused. The reaction record carries this person's hash as UserHash and
            // IsDeleted false.
            out.println(if (parts.size == 3 && node.submitChannelCommands(unb64(parts[0]), mutableListOf(
                    DagTransactionCommand.create("Reaction", "PostId" to parts[1],
                        "Reaction" to parts[2], "UserHash" to b64(node.myPersonHash),
                        "IsDeleted" to false)))) "OK" else "ERR refused")
        }
        "x.invite" -> {
            // Only the channel or network id is required; the other fields are optional.
            val parts = splitRemoveEmpty(rest, ' ')
            if (parts.isEmpty()) { out.println("ERR usage"); return }
            // Permissions default to 3 when the second field is absent, and fields three to five
            // pass through as strings, empty when absent. For example, "x.invite QUJD 7 lab" gives
            // perms 7, then "lab", "" and "".
            val perms = if (parts.size > 1) NetParse.parseInt(parts[1]) else 3
            out.println("OK " + join.host(unb64(parts[0]), perms, parts.getOrElse(2) { "" },
                parts.getOrElse(3) { "" }, parts.getOrElse(4) { "" }))
        }
        "x.invite.reply.preview" -> {
            // previewReplyCode returns a pair: an offer in first on success, or null in first with
            // the reason in second.
            val preview = join.previewReplyCode(rest.trim())
            // The ERR branch is chosen whenever first is null, so the !! in the OK branch only
            // runs on a non-null offer.
            out.println(if (preview.first == null) "ERR ${preview.second}"
                else "OK " + offerJson(preview.first!!).toJsonString())
        }
        "x.invite.reply" -> {
            // Here null means success and any string is the error text, which is the reverse of
            // the boolean commands. confirmJoinSweep and startManualLink follow the same rule.
            val result = join.acceptReplyCode(rest.trim())
            out.println(if (result == null) "OK" else "ERR $result")
        }
        "x.join.sweepoffer" -> {
            // A null joinSweepOffer means no sweep offer is pending.
            val offer = join.joinSweepOffer
            out.println(if (offer == null) "ERR none" else
                "OK " + offerJson(offer).toJsonString())
        }
        "x.join.sweep" -> {
            // This confirms the pending offer shown by x.join.sweepoffer; a non-null string is the
            // reason it could not proceed.
            val result = join.confirmJoinSweep()
            out.println(if (result == null) "OK" else "ERR $result")
        }
        "x.join.replycode" -> {
            // The reply code stays null until the join flow has produced one, so callers poll this
            // until OK appears.
            val code = join.replyCode
            out.println(if (code != null) "OK $code" else "ERR none yet")
        }
        "x.link.status" -> {
            // The link status is rendered by the same sweepJson used for the snapshot's sweep
            // field, so both carry the same keys.
            out.println("OK " + sweepJson(udp.manualLinkStatus()).toJsonString())
        }
        "x.link.start" -> {
            val parts = splitRemoveEmpty(rest, ' ')
            // The rate is optional. A non-numeric second field becomes null through toIntOrNull
            // instead of an error, so "x.link.start host abc" starts with the default rate.
            val rate = if (parts.size > 1) parts[1].trim().toIntOrNull() else null
            // With no fields the UDP layer is never called, and the reply is "ERR no address".
            val result = if (parts.isEmpty()) "no address" else udp.startManualLink(parts[0], rate)
            out.println(if (result == null) "OK" else "ERR $result")
        }
        "x.link.stop" -> {
            // Stops all links at once; it always replies OK.
            udp.stopLinks(); out.println("OK")
        }
        "x.link.hello" -> {
            val slot = rest.trim()
            // Only the three known slot names are queried; any other text is rejected before
            // helloLinker is touched.
            if (slot !in setOf("manual", "invite", "join")) {
                out.println("ERR manual, invite or join")
                return
            }
            out.println("OK " + sweepJson(udp.helloLinker.status(slot)).toJsonString())
        }
        "x.peer.add" -> {
            // Split into at most two fields, where the optional second one is passed as null when
            // missing.
            val parts = splitRemoveEmpty(rest, ' ', 2)
            // When hub.endpoints is null, added stays null and the reply says "not an address",
            // the same as a rejected address.
            val added = if (parts.isEmpty()) null else hub.endpoints?.addManual(parts[0],
                parts.getOrElse(1) { null })
            out.println(if (added == null) "ERR not an address" else "OK $added")
        }
        "x.peer.remove" -> {
            // The == true comparison treats a null endpoints table the same as a failed removal.
            out.println(if (hub.endpoints?.removeManual(rest.trim()) == true) "OK"
                else "ERR not found")
        }
        "x.nat" -> { out.println("OK " + natJson(udp.natType()).toJsonString()) }
        "x.typing" -> {
            // The whole argument is the base64 channel id; its network is looked up from the
            // Channel table because publishTyping needs both.
            val channel = unb64(rest.trim())
            val network = node.read { it.queryFirst(
                "SELECT NetworkIdHash FROM Channel WHERE IdHash = ?", channel) { r ->
                r.blobOrNull("NetworkIdHash") } }
            // An unknown channel gives a null network, and then publishTyping is never called.
            out.println(if (network != null && node.publishTyping(network, channel)) "OK" else "ERR")
        }
        "x.createnetwork" -> {
            // The eight-character suffix " +quorum" turns on quorum mode. "Team +quorum" becomes
            // name "Team" with quorum true, while "Team" alone keeps quorum false.
            val quorum = rest.endsWith(" +quorum")
            val name = if (quorum) rest.dropLast(8) else rest
            // An empty name falls back to "net".
            val created = node.createNetwork(name.ifEmpty { "net" }, "general", quorum)
            if (created == null) { out.println("ERR create failed"); return }
            // The new network becomes the shell's current one before the reply is printed, so
            // later commands that read currentNetwork act on it.
            currentNetwork = created.first
            // The reply carries both ids from the returned pair, first then second, in base64.
            out.println("OK ${b64(created.first)} ${b64(created.second)}")
        }
        "x.createchannel" -> {
            // At most three fields, so the channel name in the third field may contain spaces.
            val parts = splitKeep(rest, ' ', 3)
            if (parts.size < 3) { out.println("ERR usage"); return }
            // Only the exact word "private" selects type 2; any other word selects 3.
            val type = if (parts[1] == "private") 2 else 3
            val created = node.createChannel(unb64(parts[0]), parts[2], type)
            out.println(if (created == null) "ERR create failed" else "OK ${b64(created)}")
        }
        "x.joinlink" -> {
            out.println(if (join.join(rest)) "OK" else "ERR join failed")
        }
        "x.follow" -> {
            val parts = splitRemoveEmpty(rest, ' ')
            // The second field follows only when it is exactly "1"; any other value unfollows.
            val ok = parts.size == 2 && node.followChannel(unb64(parts[0]), parts[1] == "1")
            out.println(if (ok) "OK" else "ERR follow refused")
        }
        "x.defaults" -> {
            val parts = splitRemoveEmpty(rest, ' ')
            // The first field is a base64 network id and the second an integer.
            out.println(if (node.setNetworkDefaults(unb64(parts[0]), NetParse.parseInt(parts[1]))) "OK"
                else "ERR refused")
        }
        "x.rotatekem" -> {
            // A negative count means the rotation was refused; the error text ties that to the
            // last 24 hours.
            val told = node.rotateKem()
            // Keys are pushed to peers only after a successful rotation, using this device's hash,
            // and the count from rotateKem is echoed.
            if (told < 0) out.println("ERR rotated within the last 24 hours")
            else { hub.pushKeys(node.myUserHash); out.println("OK $told") }
        }
        "x.name" -> {
            val parts = splitRemoveEmpty(rest, ' ')
            out.println(if (parts.size < 3 || !node.setMemberName(unb64(parts[0]), unb64(parts[1]),
                    parts[2], parts.getOrElse(3) { "" }, parts.getOrElse(4) { "" })) "ERR name refused" else "OK")
        }
        "x.digest" -> {
            // A plain split is used here, so the first field is everything before the first space.
            // A trailing " text" switches the digest to its text form.
            val parts = rest.split(' ')
            out.println("OK " + repository.projectionDigest(unb64(parts[0]), rest.endsWith(" text")))
        }
        "x.channelsettings" -> {
            val parts = splitRemoveEmpty(rest, ' ')
            // The second and third fields each take "-" to pass null instead of a value. The third
            // becomes true only for "1", so "x.channelsettings QUJD - 0" passes null and false.
            val ok = parts.size == 3 && node.setChannelSettings(unb64(parts[0]),
                if (parts[1] == "-") null else NetParse.parseInt(parts[1]),
                if (parts[2] == "-") null else parts[2] == "1")
            out.println(if (ok) "OK" else "ERR refused")
        }
        "x.chanacl" -> {
            val parts = splitRemoveEmpty(rest, ' ')
            // Arguments are channel, user, perms, then an optional fourth integer that is null
            // when absent.
            val ok = node.setChannelPerms(unb64(parts[0]), unb64(parts[1]), NetParse.parseInt(parts[2]),
                if (parts.size > 3) NetParse.parseInt(parts[3]) else null)
            out.println(if (ok) "OK" else "ERR not published (no effect under current state)")
        }
        "x.acl" -> {
            val parts = splitRemoveEmpty(rest, ' ')
            // The same argument layout as x.chanacl, applied at network level through
            // setNetworkPerms.
            val ok = node.setNetworkPerms(unb64(parts[0]), unb64(parts[1]), NetParse.parseInt(parts[2]),
                if (parts.size > 3) NetParse.parseInt(parts[3]) else null)
            out.println(if (ok) "OK" else "ERR not published (no effect under current state)")
        }
        "x.reinstate" -> {
            val parts = splitRemoveEmpty(rest, ' ')
            // Both fields are base64 ids passed in order to reinstate.
            out.println(if (node.reinstate(unb64(parts[0]), unb64(parts[1]))) "OK" else "ERR reinstate refused")
        }
        "x.chanremove" -> {
            val parts = splitRemoveEmpty(rest, ' ')
            // Both fields are base64 ids, network or channel first, then the member.
            out.println(if (node.removeFromChannel(unb64(parts[0]), unb64(parts[1]))) "OK" else "ERR remove failed")
        }
        "x.remove" -> {
            val parts = splitRemoveEmpty(rest, ' ')
            out.println(if (node.removeMember(unb64(parts[0]), unb64(parts[1]))) "OK" else "ERR remove failed")
        }
        "x.delete" -> {
            val parts = splitRemoveEmpty(rest, ' ')
            // A delete is submitted as a Post record with the given id and IsDeleted true. This
            // needs exactly two fields, checked before anything is submitted.
            val ok = parts.size == 2 && node.submitChannelCommands(unb64(parts[0]), mutableListOf(
                DagTransactionCommand.create("Post", "Id" to parts[1], "IsDeleted" to true)))
            out.println(if (ok) "OK" else "ERR refused")
        }
        "x.root.sign" -> {
            val parts = splitRemoveEmpty(rest, ' ')
            // Fields are network, signer, kind, then kind-specific data.
            val networkId = unb64(parts[0])
            // "owners" and "owners-quorum" both take a comma list of base64 hashes encoded by
            // ownersBody and differ only in type. "replace-owner" concatenates the two hashes in
            // fields four and five. Any other kind throws.
            val (type, body) = when (parts[2]) {
                "owners" -> "Owners" to NetworkRoot.ownersBody(parts[3].split(',').map { unb64(it) })
                "replace-owner" -> "ReplaceOwner" to ByteUtil.concat(unb64(parts[3]), unb64(parts[4]))
                "owners-quorum" -> "OwnersQuorum" to NetworkRoot.ownersBody(parts[3].split(',').map { unb64(it) })
                else -> throw IllegalArgumentException("kind")
            }
            // The second field is the base64 key passed as signer; the second element of the
            // result holds an error text or null.
            val result = node.signAndPublishRoot(networkId, unb64(parts[1]), type, body)
            out.println(if (result.second == null) "OK" else "ERR ${result.second}")
        }
        "x.grant" -> {
            val parts = splitRemoveEmpty(rest, ' ')
            if (parts.size < 2) { out.println("ERR usage"); return }
            // Perms default to 263 when no third field is given.
            val perms = if (parts.size > 2) NetParse.parseInt(parts[2]) else 263
            out.println(if (node.grantChannel(unb64(parts[0]), unb64(parts[1]), perms)) "OK" else "ERR grant failed")
        }
        "x.emoji" -> {
            val parts = splitRemoveEmpty(rest, ' ')
            // The third field "delete" removes the emoji named in field two; any other third field
            // is decoded as base64 emoji data and stored under that name.
            val ok = parts.size == 3 && when (parts[2]) {
                "delete" -> node.deleteCustomEmoji(unb64(parts[0]), parts[1])
                else -> node.setCustomEmoji(unb64(parts[0]), parts[1], unb64(parts[2]))
            }
            out.println(if (ok) "OK" else "ERR emoji refused")
        }
        "x.rekey" -> {
            // Both fields are base64 ids passed in order to rekey.
            val parts = splitRemoveEmpty(rest, ' ')
            out.println(if (node.rekey(unb64(parts[0]), unb64(parts[1]))) "OK" else "ERR rekey failed")
        }
        "x.propose" -> {
            val parts = splitRemoveEmpty(rest, ' ')
            // The optional fourth field is a lifetime in seconds, converted to milliseconds; "600"
            // gives 600000. Without it the lifetime is 3600000 ms, one hour.
            val ttlMs = if (parts.size > 3) NetParse.parseLong(parts[3]) * 1_000L else 3_600_000L
            // The third field is a comma list of base64 hashes, decoded lazily as proposeRekey
            // iterates it.
            val proposal = node.proposeRekey(unb64(parts[0]), unb64(parts[1]),
                parts[2].split(',').asSequence().map { unb64(it) }.asIterable(), ttlMs)
            out.println(if (proposal == null) "ERR proposal refused" else "OK " + b64(proposal))
        }
        "x.contribute" -> {
            val parts = splitRemoveEmpty(rest, ' ')
            // Both fields are base64 ids passed in order to contributeRekey.
            out.println(if (node.contributeRekey(unb64(parts[0]), unb64(parts[1]))) "OK" else "ERR contribution refused")
        }
        "x.conversation" -> {
            // At most three fields, so the member list keeps everything after the second space.
            val parts = splitKeep(rest, ' ', 3)
            if (parts.size < 3) { out.println("ERR usage"); return }
            // "dm" gives audience 0 and any other word gives 1.
            val audience = if (parts[1] == "dm") 0 else 1
            // Empty entries are dropped, so a trailing comma adds no member.
            val members = splitRemoveEmpty(parts[2], ',').map { unb64(it) }.toMutableList()
            val id = node.createConversation(unb64(parts[0]), members, audience)
            out.println(if (id == null) "ERR create failed" else "OK ${b64(id)}")
        }
        "x.root.publish" -> {
            val parts = splitRemoveEmpty(rest, ' ')
            // The first field is a statement decoded by NetworkRoot.decode; the optional second
            // field is a file path.
            val statement = NetworkRoot.decode(parts[0])
            // From the file, the first line starting with "public " is taken and its
            // seven-character prefix removed before base64 decoding. A file without such a line
            // throws NetException instead of replying.
            val replacementRoot = if (parts.size > 1) unb64((readAllLines(parts[1])
                .firstOrNull { it.startsWith("public ") }
                ?: throw NetException("Sequence contains no matching element")).substring(7)) else null
            out.println(if (node.publishRootStatement(statement, replacementRoot)) "OK"
                else "ERR not published (see log)")
        }
        "x.root.propose" -> {
            // On success the pair's two hashes are printed in base64.
            val proposed = node.proposeRootReplacement(unb64(rest.trim()))
            if (proposed == null) out.println("ERR refused") else out.println("OK ${b64(proposed.first)} ${b64(proposed.second)}")
        }
        "x.root.vote" -> {
            val parts = splitRemoveEmpty(rest, ' ')
            // Both fields are base64 ids passed in order to voteRootReplacement.
            out.println(if (node.voteRootReplacement(unb64(parts[0]), unb64(parts[1]))) "OK" else "ERR refused")
        }
        "x.replace" -> {
            val parts = splitRemoveEmpty(rest, ' ')
            if (parts.size < 2) { out.println("ERR usage"); return }
            // This reuses the invite host with perms 0, an optional label in field three and the
            // root being replaced from field two.
            out.println("OK " + join.host(unb64(parts[0]), perms = 0, label = parts.getOrElse(2) { "" },
                replacesRoot = unb64(parts[1])))
        }
        "state" -> out.println("STATE " + snapshot().toJsonString())
        "echo" -> out.println("ECHO $rest")
        else -> if (command.startsWith("x.device.")) {
            // The nine-character prefix "x.device." is removed, so "x.device.list" reaches
            // dispatchDevices as "list".
            dispatchDevices(command.substring(9), rest)
        } else if (command.startsWith("x.evil.")) {
            // Evil commands are refused unless the shell was started with allowEvil set.
            if (!allowEvil) {
                out.println("ERR evil commands need --allow-evil")
            } else {
                dispatchEvil(command.removePrefix("x.evil."), rest)
            }
        } else out.println("ERR unknown $command")
    }
}

/**
 * Missing files surface as NetException naming the absolute path, whichever of the two not-found
 * exceptions is thrown. Other I/O errors propagate unchanged.
 */
private fun readAllLines(path: String): List<String> {
    val file = File(path)
    return try {
        file.readLines()
    } catch (_: FileNotFoundException) {
        throw NetException("Could not find file '${file.absolutePath}'.")
    } catch (_: NoSuchFileException) {
        throw NetException("Could not find file '${file.absolutePath}'.")
    }
}

/** Test-only commands, reachable only with --allow-evil. */
private fun Shell.dispatchEvil(command: String, rest: String) {
    // At most two fields; most branches need exactly two, checked with fields.size == 2 before the
    // debug call.
    val fields = splitKeep(rest, ' ', 2)
    when (command) {
        "rotatekem" -> out.println("OK " + node.rotateKem(true))
        "tx" -> out.println(if (fields.size == 2 && node.debugPublishRaw(unb64(fields[0]),
                null, fields[1])) "OK" else "ERR")
        "chantx" -> out.println(if (fields.size == 2 && node.debugPublishRaw(null,
                unb64(fields[0]), fields[1])) "OK" else "ERR")
        "badring" -> out.println(if (fields.size == 2 && node.debugPublishBadKeyring(
                unb64(fields[0]), unb64(fields[1]))) "OK" else "ERR")
        "treepin" -> {
            // The sync tree can be null; then the command replies ERR usage and nothing is pinned.
            val tree = engine.tree
            if (fields.size == 2 && tree != null) {
                // Empty entries are removed before decoding, so a trailing comma pins nothing
                // extra.
                tree.pin(unb64(fields[0]), fields[1].split(',').filter { it.isNotEmpty() }
                    .map { unb64(it) })
                out.println("OK")
            } else out.println("ERR usage")
        }
        "recall" -> {
            // Only the exact word "off" sets pausedForTests to true; any other text clears it.
            RecallPolicy.pausedForTests = rest.trim() == "off"
            out.println("OK")
        }
        "backdatetx" -> out.println(if (fields.size == 2 && node.debugPublishRaw(unb64(fields[0]),
                null, fields[1], "backdate")) "OK" else "ERR")
        "forktx" -> out.println(if (fields.size == 2 && node.debugPublishRaw(unb64(fields[0]),
                null, fields[1], "fork")) "OK" else "ERR")
        "impersonate" -> {
            // An unparseable link prints ERR bad link and leaves the function before the join
            // service is touched.
            val parsed = InviteLinks.parseInvite(rest) ?: run {
                out.println("ERR bad link")
                return
            }
            // The secret and commitment from the parsed link are handed to the join service.
            join.debugImpersonate(parsed.secret, parsed.commitment)
            out.println("OK")
        }
        "falseobjection" -> out.println(
            if (fields.size == 2 && node.debugFalseObjection(unb64(fields[0]), unb64(fields[1]))) "OK"
            else "ERR")
        "revealhonestlink" -> out.println(
            if (fields.size == 2 && node.debugRevealHonestLink(unb64(fields[0]), unb64(fields[1])))
                "OK" else "ERR")
        "forget-addresses" -> { udp.forgetAddressesForTests(); out.println("OK") }
        "foreignchain" -> out.println(
            if (fields.size == 2 && node.debugForeignChain(unb64(fields[0]), fields[1])) "OK" else "ERR")
        "handshake" -> { join.evilExtraHandshakeCommands = rest; out.println("OK") }
        "renamehandshake" -> { join.evilAssignedUsername = rest.trim(); out.println("OK") }
        "ratchetreuse" -> out.println(if (fields.size == 2 && node.debugRatchetReuse(
                unb64(fields[0]), fields[1])) "OK" else "ERR")
        else -> out.println("ERR unknown evil command $command")
    }
}

// ---------- view building ----------

private fun jsonObjectOf(vararg pairs: Pair<String, JsonNode?>): JsonObject {
    // Keys are set in argument order; a null value is passed to set as is.
    val obj = JsonObject()
    for ((key, value) in pairs) {
        obj.set(key, value)
    }
    return obj
}

/**
 * Items keep their iteration order, and null items are added unchanged.
 */
private fun jsonArrayOf(items: Iterable<JsonNode?>): JsonArray {
    val array = JsonArray()
    for (item in items) {
        array.add(item)
    }
    return array
}

/**
 * The nullable String overload passes null through to JsonValue.create.
 */
private fun jv(value: String?): JsonNode? = JsonValue.create(value)

private fun jv(value: Long): JsonNode = JsonValue.create(value)

private fun jv(value: Int): JsonNode = JsonValue.create(value)

private fun jv(value: Boolean): JsonNode = JsonValue.create(value)

/**
 * A null Long returns null without calling create, so the key is set with a null value.
 */
private fun jv(value: Long?): JsonNode? = value?.let { JsonValue.create(it) }

/**
 * The offer's reason is published under modeReason, the same key sweepJson uses.
 */
private fun offerJson(offer: JoinService.SweepOffer): JsonObject = jsonObjectOf(
    "target" to jv(offer.target),
    "mode" to jv(offer.mode),
    "modeReason" to jv(offer.reason),
    "bytes" to jv(offer.bytesPerRound),
)

/**
 * The IPv6 list becomes an array of strings, and ipv6Text is also kept as a separate field.
 */
private fun natJson(nat: NatType): JsonObject = jsonObjectOf(
    "label" to jv(nat.label),
    "qualifier" to jv(nat.qualifier),
    "reason" to jv(nat.reason),
    "title" to jv(nat.title),
    "color" to jv(nat.color),
    "explanation" to jv(nat.explanation),
    "ipv6" to jsonArrayOf(nat.ipv6.map { jv(it) }),
    "ipv6Text" to jv(nat.ipv6Text),
)

/**
 * Maps each base64 user hash to its username and first and last names; rows fill the object
 * through the apply receiver.
 */
private fun Shell.namesOf(network: ByteArray): JsonObject = JsonObject().apply {
    node.read { db ->
        db.queryEach("SELECT UserHash, Username, FirstName, LastName FROM MemberName WHERE NetworkIdHash = ?",
            network) { r ->
            set(b64(r.blobOrNull("UserHash")!!), jsonObjectOf(
                "username" to jv(r.strOrNull("Username")),
                "first" to jv(r.strOrNull("FirstName")),
                "last" to jv(r.strOrNull("LastName")),
            ))
        }
        true
    }
}

/**
 * Rows arrive oldest first by Timestamp, so a user with several bindings is set once per row in
 * that order.
 */
private fun Shell.kemKeysOf(network: ByteArray): JsonObject = JsonObject().apply {
    node.read { db ->
        db.queryEach("SELECT UserHash, KemHash FROM KemBinding WHERE NetworkIdHash = ? ORDER BY Timestamp",
            network) { r -> set(b64(r.blobOrNull("UserHash")!!), b64(r.blobOrNull("KemHash")!!)) }
        true
    }
}

/**
 * The query must alias its column as V. When decodeB64 is true, V is read as a blob and written as
 * base64 text; otherwise it is read as a string.
 */
private fun Shell.strings(sql: String, arg: ByteArray, decodeB64: Boolean): JsonArray = JsonArray().apply {
    node.read { db ->
        db.queryEach(sql, arg) { r ->
            add(if (decodeB64) b64(r.blobOrNull("V")!!) else r.strOrNull("V"))
        }
        true
    }
}

/**
 * Maps each base64 writer hash to its number of ConversationKey rows in the channel.
 */
private fun Shell.chainsOf(channel: ByteArray): JsonObject = JsonObject().apply {
    node.read { db ->
        db.queryEach("SELECT Writer, COUNT(*) AS N FROM ConversationKey WHERE ChannelIdHash = ? GROUP BY Writer", channel) { r ->
            set(b64(r.blobOrNull("Writer")!!), r.longOf("N"))
        }
        true
    }
}

/**
 * The query must alias its count as C; a null result gives 0.
 */
private fun Shell.countOf(sql: String): Long =
    node.read { db -> db.queryFirst(sql) { it.longOf("C") } } ?: 0L

/**
 * Networks, channels and posts are walked in repository order, and each channel adds several
 * separate database reads. The snapshot's size and cost therefore grow with the channel count.
 */
private fun Shell.snapshot(): JsonObject {
    val networksArray = JsonArray()
    for (network in repository.networks()) {
        val channelsArray = JsonArray()
        for (channel in repository.channels(network.id)) {
            val postsArray = JsonArray()
            for (post in repository.postSnapshots(channel.id)) {
                postsArray.add(jsonObjectOf(
                    "id" to jv(b64(post.id)),
                    "author" to jv(b64(post.author)),
                    "message" to jv(post.message),
                    "deleted" to jv(post.isDeleted),
                ))
            }
            // A channel with no row, or any value other than 1, reports mandatory false.
            val mandatory = node.read { db -> db.queryFirst(
                "SELECT IsMandatory FROM Channel WHERE IdHash = ?", channel.id) { r -> r.longOf("IsMandatory") } } ?: 0L
            channelsArray.add(jsonObjectOf(
                "id" to jv(b64(channel.id)),
                "name" to jv(channel.displayName),
                "type" to jv(DagChannelKind.name(channel.type)),
                "hasKey" to jv(repository.channelReadable(channel.id)),
                "chains" to chainsOf(channel.id),
                "events" to strings(
                    "SELECT Kind AS V FROM SystemEvent WHERE ChannelIdHash = ? ORDER BY Timestamp, Seq",
                    channel.id, false),
                "mandatory" to jv(mandatory == 1L),
                "followers" to strings(
                    "SELECT UserHash AS V FROM ChannelFollow WHERE ChannelIdHash = ? AND IsFollowing = 1",
                    channel.id, true),
                "members" to jsonArrayOf(repository.channelMembers(channel.id).map { jv(b64(it.hash)) }),
                "posts" to postsArray,
            ))
        }
        // A network with no root gets a null "root" field.
        val root = node.root(network.id)
        // "out" is true when a removal record exists for this person in the network.
        networksArray.add(jsonObjectOf(
            "id" to jv(b64(network.id)),
            "name" to jv(network.displayName),
            "hasKey" to jv(network.hasKey),
            "perms" to jv(network.perms),
            "out" to jv(node.removalOf(network.id, node.myPersonHash) != null),
            "root" to root?.let { r ->
                jsonObjectOf(
                    "hash" to jv(b64(r.rootHash)),
                    "seq" to jv(r.seq),
                    "ownerQuorum" to jv(r.ownerQuorum),
                    "votes" to jsonArrayOf(r.votes.map { (voter, newRoot) ->
                        jsonObjectOf("voter" to jv(b64(voter)), "newRoot" to jv(b64(newRoot)))
                    }),
                )
            },
            "owners" to jsonArrayOf(repository.owners(network.id).map { jv(b64(it)) }),
            "members" to jsonArrayOf(repository.networkMembersWithPerms(network.id).map {
                jsonObjectOf("hash" to jv(b64(it.hash)), "perms" to jv(it.perms))
            }),
            "suspended" to jsonArrayOf(node.suspensions(network.id).map { (user, from, reason) ->
                jsonObjectOf("hash" to jv(b64(user)), "from" to jv(from), "reason" to jv(reason))
            }),
            "names" to namesOf(network.id),
            "kemKeys" to kemKeysOf(network.id),
            "events" to strings(
                "SELECT Kind AS V FROM SystemEvent WHERE NetworkIdHash = ? AND ChannelIdHash IS NULL ORDER BY Timestamp, Seq",
                network.id, false),
            "emoji" to strings(
                "SELECT Name AS V FROM CustomEmoji WHERE NetworkIdHash = ? AND IsDeleted = 0",
                network.id, false),
            "channels" to channelsArray,
        ))
    }
    // The four stats components are unpacked in their declared order.
    val (nodes, quarantined, postCount, dict) = repository.stats()
    val (ratchetChains, ratchetSkipped, ratchetCached) = node.ratchetStats()
    val traffic = JsonObject()
    // Each traffic key maps to a two-element array, bytes then packets.
    Traffic.snapshot().forEach { (key, value) ->
        val (bytes, packets) = value
        traffic.set(key, jsonArrayOf(listOf(jv(bytes), jv(packets))))
    }
    // Endpoints are read once, so all address fields come from the same object. When it is null,
    // the lists are empty and publicV4 is null.
    val endpoints = hub.endpoints
    return jsonObjectOf(
        "me" to jv(b64(node.myPersonHash)),
        "device" to jv(b64(node.myUserHash)),
        "peers" to jsonArrayOf(hub.peers().mapNotNull { hub.peerHashOf(it) }.map { jv(b64(it)) }),
        "users" to jsonArrayOf(repository.knownUsers().map {
            jsonObjectOf("hash" to jv(b64(it.hash)), "name" to jv(it.username))
        }),
        "networks" to networksArray,
        "stats" to jsonObjectOf(
            "dag" to jv(nodes),
            "quarantined" to jv(quarantined),
            "posts" to jv(postCount),
            "dict" to jv(dict),
            "blobs" to jv(countOf("SELECT COUNT(*) AS C FROM Blob")),
            "wantedBlobs" to jv(countOf("SELECT COUNT(*) AS C FROM WantedBlob WHERE Hash NOT IN (SELECT Hash FROM Blob)")),
            "ratchetChains" to jv(ratchetChains),
            "ratchetSkipped" to jv(ratchetSkipped),
            "ratchetRead" to jv(ratchetCached),
            "rejected" to jv(countOf("SELECT COUNT(*) AS C FROM RejectedNode")),
        ),
        // Whether this device's identity is read-only, read inside a database read.
        "readOnlyDevice" to jv(node.read { node.identityReadOnly }),
        "clock" to clockJson(),
        "traffic" to traffic,
        // The sync tree: for each network, its partner links (peer, why).
        "tree" to JsonObject().apply {
            // Tree keys and peers come as hex and are re-encoded as base64; with no tree the
            // object stays empty.
            engine.tree?.describe()?.forEach { (net, links) ->
                set(b64(ByteUtil.fromHex(net)), jsonArrayOf(links.map { (peer, why) ->
                    jsonObjectOf("peer" to jv(b64(ByteUtil.fromHex(peer))), "why" to jv(why))
                }))
            }
        },
        "manualPeers" to jsonArrayOf((endpoints?.manualPeers() ?: emptyList()).map { manual ->
            val linked = manual.resolved.firstNotNullOfOrNull { r -> r.address?.let { hub.identityAt(it) } }
            // linkedTo is the identity the hub knows at the first resolved address that has one,
            // or null when none does.
            jsonObjectOf(
                "address" to jv(manual.address),
                "resolved" to jsonArrayOf(manual.resolved.map { jv(DotNetIp.formatEndpoint(it)) }),
                "heard" to jv(manual.lastHeard),
                "linkedTo" to jv(linked?.let { b64(it) }),
            )
        }),
        "publicV4" to endpoints?.publicV4Endpoint?.let { v4 ->
            jsonObjectOf("address" to jv(DotNetIp.formatEndpoint(v4)),
                "mapping" to jv(endpoints.publicMapping.name))
        },
        "sweep" to sweepJson(udp.sweeper.status()),
        "natType" to natJson(udp.natType()),
        "myAddresses" to jsonArrayOf((endpoints?.shareableAddresses() ?: emptyList()).map { (value, scheme) ->
            jsonObjectOf("address" to jv(value), "kind" to jv(scheme))
        }),
        "typing" to jsonArrayOf(node.typing().map { (user, channel) ->
            jsonObjectOf("user" to jv(b64(user)), "channel" to jv(b64(channel)))
        }),
        "joinCompleted" to jv(join.lastJoinCompleted),
    )
}

/**
 * sweepProgress is published as progress and reason as modeReason.
 */
private fun sweepJson(status: SweepStatus): JsonObject = jsonObjectOf(
    "state" to jv(status.state),
    "kind" to jv(status.kind),
    "target" to jv(status.target),
    "sent" to jv(status.sent),
    "sweeps" to jv(status.sweeps),
    "progress" to jv(status.sweepProgress),
    "elapsedMs" to jv(status.elapsedMs),
    "rate" to jv(status.rate),
    "connectedTo" to jv(status.connectedTo),
    "mode" to jv(status.mode),
    "modeReason" to jv(status.reason),
)

/**
 * Each peer's clock offset is listed with its base64 user hash, next to this node's own skew.
 */
private fun Shell.clockJson(): JsonObject {
    val report = node.clock()
    return jsonObjectOf(
        "warning" to jv(report.warning),
        "notice" to jv(report.notice),
        "skewMs" to jv(report.mySkewMs),
        "heldUntil" to jv(report.heldUntil),
        "waiting" to jv(report.waiting),
        "peers" to jsonArrayOf(report.peers.map { (user, offsetMs) ->
            jsonObjectOf("user" to jv(b64(user)), "offsetMs" to jv(offsetMs))
        }),
    )
}
