/*
 * Turns changes to replicated network tables into readable timeline events, and checks two
 * owner-only commands before they take effect. recordEvents compares a row's new column values
 * (data) with its earlier values (before, null for a newly created row) and writes events through
 * event. applyReinstate and applyReplaceKey check the payload's keys, its network and the sender's
 * owner status first. On any failure they log a "[Security Block]" line and return false instead
 * of throwing. The only shared state is the injected db.
 */
package com.brarator.dag

import com.brarator.protocol.short6

/**
 * Holds no state of its own: every check and write goes through db, and every rejection goes to
 * log.
 */
class DagPayloadHandler(private val db: DagDatabase, private val log: (String) -> Unit) {
    /**
     * Only the listed tables produce events, and any other table name does nothing. The event's
     * timestamp and actor come from the caller, not from the row.
     */
    private fun recordEvents(table: String, data: Map<String, Any?>, before: Map<String, Any?>?, actor: ByteArray, network: ByteArray, timestamp: Long) {
        when (table) {
            "Channel" -> {
                // The channel Type is read from the stored Channel row, not from data, so an
                // update that leaves Type out is still classified; an unknown channel counts as
                // Type 0.
                val channel = req(data, "IdHash") as ByteArray; val type = db.queryFirst("SELECT Type FROM Channel WHERE IdHash = ?", arrayOf(channel)) { it.intOf("Type") } ?: 0
                if (DagChannelKind.isConversation(type)) return  // a conversation is not a channel event
                when {
                    // A null before marks the first write of the row, so the creation event
                    // carries the new DisplayName as its text.
                    before == null -> event(network, channel, "channel_created", actor, null, text(data, "DisplayName"), timestamp)
                    else -> {
                        // Fires only when the update actually carries DisplayName. The text joins
                        // the old and new names with a newline, e.g. "general\nnews".
                        if (data.containsKey("DisplayName") && text(data, "DisplayName") != text(before, "DisplayName")) event(network, channel, "channel_renamed", actor, null, text(before, "DisplayName") + "\n" + text(data, "DisplayName"), timestamp)
                        if (data.containsKey("Purpose") && text(data, "Purpose") != text(before, "Purpose")) event(network, channel, "channel_purpose", actor, null, text(data, "Purpose"), timestamp)
                        (data["IsMandatory"] as? Long)?.let { v -> if (v != longOrFallback(before, "IsMandatory", 0)) event(network, channel, if (v == 1L) "channel_mandatory" else "channel_optional", actor, null, "", timestamp) }
                        // "every member can post" (DefaultPerms bit 0x01): entering or leaving it is an
                        // open vs restricted posting event.
                        if (data.containsKey("DefaultPerms") && longOrFallback(data, "DefaultPerms", 0) != longOrFallback(before, "DefaultPerms", 0)) {
                            // Only bit 0x01 counts: going from 0x03 to 0x02 clears it and gives
                            // channel_restricted_posting, while 0x03 to 0x01 changes DefaultPerms
                            // but keeps the bit, so no event is written.
                            val now = (longOrFallback(data, "DefaultPerms", 0) and 0x01L) != 0L; val was = (longOrFallback(before, "DefaultPerms", 0) and 0x01L) != 0L
                            if (now != was) event(network, channel, if (now) "channel_open_posting" else "channel_restricted_posting", actor, null, "", timestamp)
                        }
                        // Only an IsDeleted 0->1 flip is an "archived" event.
                        (data["IsDeleted"] as? Long)?.let { v -> if (v == 1L && longOrFallback(before, "IsDeleted", 0) == 0L) event(network, channel, "channel_archived", actor, null, "", timestamp) }
                    }
                }
            }
            "Network" -> { val name = text(data, "DisplayName"); if (before != null && name.isNotEmpty() && name != text(before, "DisplayName")) event(network, null, "network_renamed", actor, null, name, timestamp) }
            "ChannelACL" -> {
                // The channel Type again comes from the stored row, with 0 when the channel is not
                // found.
                val channel = req(data, "ChannelIdHash") as ByteArray; val user = req(data, "UserHash") as ByteArray; val type = db.queryFirst("SELECT Type FROM Channel WHERE IdHash = ?", arrayOf(channel)) { it.intOf("Type") } ?: 0
                // Only channels whose stored Type is 2 produce membership events from ACL changes.
                if (type == 2) {
                    // Granted vs dropped. The actor's own first grant (no earlier row) is not an "addition".
                    val was = longOrFallback(before, "Perms", -1); val now = longOrFallback(data, "Perms", 0)
                    when {
                        // With the -1 fallback, a row with no earlier Perms counts as having had
                        // no seat. A negative Perms marks a dropped seat, so the move from
                        // negative to non-negative is the grant.
                        was < 0 && now >= 0 -> if (before != null || !user.contentEquals(actor)) event(network, channel, "channel_member_added", actor, user, "", timestamp)
                        // Who gets dropped picks the event name: the actor dropping itself is
                        // "left", and dropping anyone else is "removed".
                        was >= 0 && now < 0 -> event(network, channel, if (user.contentEquals(actor)) "channel_member_left" else "channel_member_removed", actor, user, "", timestamp)
                    }
                }
            }
            "MemberName" -> { val name = text(data, "Username"); if (name.isNotEmpty() && name != text(before, "Username")) { val user = req(data, "UserHash") as ByteArray; event(network, null, "member_named", actor, user, text(before, "Username") + "\n" + name, timestamp) } }
            "NetworkACL" -> {
                // UserHash is required; req is applied to data only, never to before.
                val user = req(data, "UserHash") as ByteArray
                // Same seat rule as channel ACLs: a missing earlier Perms reads as -1 (no seat),
                // and a negative value means out.
                val was = longOrFallback(before, "Perms", -1); val now = longOrFallback(data, "Perms", 0)
                when {
                    // Unlike channel ACLs, a network join is logged even when the actor grants
                    // itself its first seat.
                    was < 0 && now >= 0 -> event(network, null, "member_joined", actor, user, "", timestamp)
                    // Self-removal reads as "left"; removing someone else reads as "removed".
                    was >= 0 && now < 0 -> { event(network, null, if (user.contentEquals(actor)) "member_left" else "member_removed", actor, user, "", timestamp); event(network, null, "member_out", actor, user, "", timestamp) }
                }
            }
            // A change of the actor's own follow state is a join or a leave.
            "ChannelFollow" -> { val channel = req(data, "ChannelIdHash") as ByteArray; val was = longOrFallback(before, "IsFollowing", 0); val now = longOrFallback(data, "IsFollowing", 0); if (was != now) event(network, channel, if (now == 1L) "channel_joined" else "channel_left", actor, actor, "", timestamp) }
        }
    }

    // ── Reinstate ────────────────
    // Only a current owner of this network may reinstate a member; anything else is dropped, never thrown.
    private fun applyReinstate(command: DagTransactionCommand, sender: ByteArray, network: ByteArray, dagTimestamp: Long): Boolean {
        // Both keys are converted to bytes, and UserHash must be exactly 32 bytes.
        val net = JsonUtil.toBytes(command.data["NetworkIdHash"]); val user = JsonUtil.toBytes(command.data["UserHash"])
        if (net == null || user == null || user.size != 32 || !net.contentEquals(network)) {
            log("[Security Block] malformed Reinstate from " + short6(sender)); return false
        }
        // Exactly NetworkIdHash + UserHash: any other key drops the payload.
        if (command.data.keys.any { it != "NetworkIdHash" && it != "UserHash" }) {
            log("[Security Block] malformed Reinstate from " + short6(sender)); return false
        }
        // A null access result means the sender holds no access record on this network and is
        // refused like a non-owner.
        val actor = getNetworkAccess(network, sender)
        if (actor == null || !actor.isOwner) {
            log("[Security Block] only an owner may reinstate (" + short6(sender) + " is not)"); return false
        }
        // INSERT OR IGNORE keeps a replay a no-op.
        event(network, null, "member_reinstated", sender, user, "", dagTimestamp)
        db.exec("INSERT OR IGNORE INTO Reinstatement (NetworkIdHash, UserHash, Timestamp, ByHash) VALUES (?,?,?,?)", arrayOf(network, user, dagTimestamp, sender))
        // Returning true tells the caller the command was accepted.
        log("[Objection] " + short6(user) + " reinstated by owner " + short6(sender)); return true
    }

    // ── ReplaceKey (key migration) ─────────────
    // An owner moves a non-owner member's seat from Old to New. The payload is dropped unless:
    //   • its keys are exactly NetworkIdHash, Old, New and an optional Username (a valid string if present);
    //   • Old and New are distinct 32-byte keys and NetworkIdHash is this network;
    //   • the sender is an owner;
    //   • Old has a NetworkACL row, is not an owner and has no KeySuccession yet;
    //   • New is not an owner, has no NetworkACL row and has a KemBinding here.
    // The seat is then moved by moveSeat as a plain (non-owner) seat.
    private fun applyReplaceKey(command: DagTransactionCommand, sender: ByteArray, network: ByteArray, dagTimestamp: Long): Boolean {
        // fresh holds the New key; the three byte fields are checked together below.
        val named = JsonUtil.toBytes(command.data["NetworkIdHash"]); val old = JsonUtil.toBytes(command.data["Old"]); val fresh = JsonUtil.toBytes(command.data["New"])
        // A Username that is present but not a string is rejected, while a missing or null one is
        // allowed and passed on as null.
        val rawName = command.data["Username"]; val username = rawName as? String
        if (rawName != null && username == null) {
            log("[Security Block] malformed ReplaceKey from " + short6(sender)); return false
        }
        // Old and New must differ; swapping a key for itself is rejected as malformed.
        if (named == null || old == null || fresh == null || old.size != 32 || fresh.size != 32 || !named.contentEquals(network) || old.contentEquals(fresh)) {
            log("[Security Block] malformed ReplaceKey from " + short6(sender)); return false
        }
        if (command.data.keys.any { it !in setOf("NetworkIdHash", "Old", "New", "Username") } || (username != null && !isValidUsername(username))) {
            log("[Security Block] malformed ReplaceKey from " + short6(sender)); return false
        }
        // Ownership is checked only after the payload shape passes, so malformed payloads never
        // reach the access lookup.
        val access = getNetworkAccess(network, sender)
        if (access == null || !access.isOwner) {
            log("[Security Block] only an owner may replace a member's key (" + short6(sender) + " is not)"); return false
        }
        // Local helper: queryFirst yields null when no row matches, which is mapped to false.
        fun owner(user: ByteArray): Boolean = db.queryFirst("SELECT 1 FROM NetworkOwner WHERE NetworkIdHash = ? AND UserHash = ?", arrayOf(network, user)) { true } ?: false
        val oldPerms = db.queryFirst("SELECT Perms FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?", arrayOf(network, old)) { it.longOf("Perms") }
        // A row with negative Perms is a dropped seat. It can still be moved, but with wasLive
        // false.
        val wasLive = oldPerms != null && oldPerms >= 0L
        // The "== true" test is needed because queryFirst returns null when nothing matches; an
        // existing KeySuccession for Old means it was already migrated.
        if (oldPerms == null || owner(old) || db.queryFirst("SELECT 1 FROM KeySuccession WHERE NetworkIdHash = ? AND OldHash = ?", arrayOf(network, old)) { true } == true) {
            log("[Security Block] ReplaceKey: " + short6(old) + " holds no (non-owner) seat to move"); return false
        }
        // New must be unseated and not an owner, and "!= true" on KemBinding requires that a
        // binding row exists.
        if (owner(fresh) || db.queryFirst("SELECT 1 FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?", arrayOf(network, fresh)) { true } == true
            || db.queryFirst("SELECT 1 FROM KemBinding WHERE NetworkIdHash = ? AND UserHash = ?", arrayOf(network, fresh)) { true } != true) {
            log("[Security Block] ReplaceKey: " + short6(fresh) + " is not a fresh, introduced key"); return false
        }
        // Any Denied value on Old carries over to New; a missing value becomes 0.
        val oldDenied = db.queryFirst("SELECT Denied FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?", arrayOf(network, old)) { it.longOf("Denied") } ?: 0L
        // maxOf clamps a dropped seat's Perms to 0, e.g. -1 becomes 0, with wasLive telling
        // moveSeat the seat was not live. The final false marks a non-owner seat. A false result
        // from moveSeat is passed back without its own log line.
        if (!moveSeat(network, old, fresh, username, sender, dagTimestamp, wasLive, maxOf(0L, oldPerms), oldDenied, false)) return false
        log("[Network] owner " + short6(sender) + " replaced " + short6(old) + "'s key with " + short6(fresh)); return true
    }

}
