/*
 * Validates a write command against a fixed whitelist of tables, columns and value kinds,
 * returning either normalized column data or a rejection reason. normalize looks up the table's
 * TableRule, and normalizeWith then walks each column of the command, converting its raw value
 * through tryConvert. After all columns pass, it checks that every primary-key column is present
 * and non-null. The first failure ends the walk, so a command is accepted whole or not at all.
 * clip shortens untrusted names before they go into reason text.
 */
package com.brarator.dag

import com.brarator.protocol.unb64

object CommandPolicy {
    /**
     * Limit on a Text value, counted in String.length (UTF-16 code units), not in bytes.
     */
    const val MaxText = 16384

    /**
     * Blob is base64 for 1–64 bytes, and HashList is base64 for a whole number of 32-byte hashes
     * up to 8192 bytes. Text is a string up to MaxText. Int is a Long or Boolean, and Flag is a
     * Boolean or a Long 0 or 1.
     */
    enum class Kind { Blob, HashList, Text, Int, Flag }
    /**
     * Only keys of columns may be written, and every primaryKey column must arrive with a non-null
     * value.
     */
    class TableRule(val primaryKey: Array<String>, val columns: Map<String, Kind>)

    /**
     * The require throws IllegalArgumentException while the object initializes, so a column
     * repeated within a table's rule stops CommandPolicy from loading.
     */
    private fun cols(vararg c: Pair<String, Kind>): Map<String, Kind> {
        val m = LinkedHashMap<String, Kind>()
        for ((k, v) in c) { require(k !in m) { "duplicate column $k" }; m[k] = v }
        return m
    }

    /**
     * Keyed by exact, case-sensitive table name, and every primary-key column also appears in that
     * table's columns.
     */
    @JvmField
    val Tables: Map<String, TableRule> = linkedMapOf(
        "UserProfile" to TableRule(arrayOf("PublicKeyHash"), cols(
            "PublicKeyHash" to Kind.Blob, "Username" to Kind.Text,
            "FirstName" to Kind.Text, "LastName" to Kind.Text,
            "CustomStatus" to Kind.Text, "AvatarFileHash" to Kind.Blob)),
        "Network" to TableRule(arrayOf("IdHash"), cols(
            "IdHash" to Kind.Blob, "RootHash" to Kind.Blob, "Nonce" to Kind.Blob,
            "CreatorHash" to Kind.Blob, "Name" to Kind.Text,
            "DisplayName" to Kind.Text, "IconFileHash" to Kind.Blob,
            "CurrentKeyId" to Kind.Blob, "DefaultPerms" to Kind.Int,
            "IsDeleted" to Kind.Flag)),
        "NetworkACL" to TableRule(arrayOf("NetworkIdHash", "UserHash"), cols(
            "NetworkIdHash" to Kind.Blob, "UserHash" to Kind.Blob,
            "Perms" to Kind.Int, "Denied" to Kind.Int)),
        "Channel" to TableRule(arrayOf("IdHash"), cols(
            "IdHash" to Kind.Blob, "NetworkIdHash" to Kind.Blob,
            "CreatorHash" to Kind.Blob, "Name" to Kind.Text,
            "DisplayName" to Kind.Text, "Purpose" to Kind.Text, "Type" to Kind.Int,
            "CurrentKeyId" to Kind.Blob, "DefaultPerms" to Kind.Int,
            "IsDeleted" to Kind.Flag, "IsMandatory" to Kind.Flag)),
        "ChannelACL" to TableRule(arrayOf("ChannelIdHash", "UserHash"), cols(
            "ChannelIdHash" to Kind.Blob, "UserHash" to Kind.Blob,
            "Perms" to Kind.Int, "Denied" to Kind.Int)),
        "Post" to TableRule(arrayOf("Id"), cols(
            "Id" to Kind.Blob, "ChannelIdHash" to Kind.Blob,
            "UserHash" to Kind.Blob, "Message" to Kind.Text, "RootId" to Kind.Blob,
            "InlineReplyTo" to Kind.Blob, "SystemMessage" to Kind.Flag,
            "CreateAt" to Kind.Int, "UpdateAt" to Kind.Int, "IsPinned" to Kind.Flag,
            "IsEdited" to Kind.Flag, "IsDeleted" to Kind.Flag,
            "Attachments" to Kind.Text)),
        "RekeyProposal" to TableRule(arrayOf("Id"), cols(
            "Id" to Kind.Blob, "NetworkIdHash" to Kind.Blob,
            "Scope" to Kind.Blob, "Proposer" to Kind.Blob,
            "Contributors" to Kind.HashList, "Expiry" to Kind.Int)),
        "MemberName" to TableRule(arrayOf("NetworkIdHash", "UserHash"), cols(
            "NetworkIdHash" to Kind.Blob, "UserHash" to Kind.Blob,
            "Username" to Kind.Text, "FirstName" to Kind.Text, "LastName" to Kind.Text)),
        "CustomEmoji" to TableRule(arrayOf("NetworkIdHash", "Name"), cols(
            "NetworkIdHash" to Kind.Blob, "Name" to Kind.Text,
            "FileId" to Kind.Blob, "CreatorHash" to Kind.Blob,
            "IsDeleted" to Kind.Flag)),
        "ChannelFollow" to TableRule(arrayOf("ChannelIdHash", "UserHash"), cols(
            "ChannelIdHash" to Kind.Blob, "UserHash" to Kind.Blob,
            "IsFollowing" to Kind.Flag)),
        "RootVote" to TableRule(arrayOf("NetworkIdHash", "Voter"), cols(
            "NetworkIdHash" to Kind.Blob, "Voter" to Kind.Blob,
            "Seq" to Kind.Int, "NewRoot" to Kind.Blob)),
        "Reaction" to TableRule(arrayOf("PostId", "Reaction", "UserHash"), cols(
            "PostId" to Kind.Blob, "Reaction" to Kind.Text,
            "UserHash" to Kind.Blob, "IsDeleted" to Kind.Flag)),
    )

    /** Immutable columns per table: an UPDATE must not change these. */
    @JvmField
    val Immutable: Map<String, Array<String>> = linkedMapOf(
        "Network" to arrayOf("CreatorHash", "RootHash", "Nonce", "CurrentKeyId"),
        "Channel" to arrayOf("NetworkIdHash", "CreatorHash", "Type", "CurrentKeyId"),
        "Post" to arrayOf("ChannelIdHash", "UserHash", "CreateAt", "RootId"),
        "CustomEmoji" to arrayOf("CreatorHash"),
    )

    /**
     * A null data means rejected, with reason saying why, while success carries data and an empty
     * reason. Column order in data follows the order of command.data.
     */
    class Normalized(val data: LinkedHashMap<String, Any?>?, val reason: String)

    /** Reject writes on tables outside the command policy, then validate
     *  the command against the table's rule. */
    fun normalize(command: DagTransactionCommand): Normalized {
        // An unknown table is rejected before any column is inspected.
        val rule = Tables[command.table]
            ?: return Normalized(null, "table '${clip(command.table)}' is not writable")
        return normalizeWith(rule, command)
    }

    /** Validate a command against an explicit rule. */
    fun normalizeWith(rule: TableRule, command: DagTransactionCommand): Normalized {
        val data = LinkedHashMap<String, Any?>()
        for (kv in command.data) {
            // A key that is not a String throws ClassCastException instead of producing a
            // Normalized.
            val name = kv.key as String
            val raw = kv.value
            val kind = rule.columns[name]
                ?: return Normalized(null, "column '${clip(name)}' is not writable on ${command.table}")
            // tryConvert returns null to reject a value and Converted(null) for an explicit
            // JSON-style null, so this check tells the two apart.
            val v = tryConvert(raw, kind)
                ?: return Normalized(null, "bad value for ${command.table}.$name")
            data[name] = v.value  // v.value may be null for an explicit null
        }
        // Runs after conversion, so a primary key sent as an explicit null also fails. For
        // example, a NetworkACL command with only NetworkIdHash gives "missing primary key
        // NetworkACL.UserHash".
        for (pk in rule.primaryKey) {
            if (!data.containsKey(pk) || data[pk] == null)
                return Normalized(null, "missing primary key ${command.table}.$pk")
        }
        return Normalized(data, "")
    }

    private class Converted(val value: Any?)

    /**
     * A null raw value is accepted for every kind. Otherwise the runtime type must match the kind
     * exactly, and a wrong type returns null rather than throwing.
     */
    private fun tryConvert(raw: Any?, kind: Kind): Converted? {
        if (raw == null) return Converted(null)
        when (kind) {
            Kind.Blob -> {
                if (raw !is String) return null
                return try {
                    // An IllegalArgumentException from decoding is treated as a bad value, like an
                    // empty result or one over 64 bytes.
                    val d = unb64(raw)
                    if (d.isEmpty() || d.size > 64) null else Converted(d)
                } catch (e: IllegalArgumentException) { null }
            }
            Kind.HashList -> {
                if (raw !is String) return null
                return try {
                    val d = unb64(raw)
                    // For example, 64 decoded bytes pass as two hashes, 48 bytes fail the
                    // multiple-of-32 test, and 8192 bytes is the cap of 256 hashes.
                    if (d.isEmpty() || d.size % 32 != 0 || d.size > 8192) null else Converted(d)
                } catch (e: IllegalArgumentException) { null }
            }
            Kind.Text -> return if (raw is String && raw.length <= MaxText) Converted(raw) else null
            // Only Long is accepted, so a Kotlin Int or a Double fails, while true and false are
            // stored as 1 and 0.
            Kind.Int -> return when (raw) {
                is Long -> Converted(raw)
                is Boolean -> Converted(if (raw) 1L else 0L)
                else -> null
            }
            // Any Long other than 0 or 1 is rejected, so 2L gives a bad value.
            Kind.Flag -> return when (raw) {
                is Boolean -> Converted(if (raw) 1L else 0L)
                is Long -> if (raw == 0L || raw == 1L) Converted(raw) else null
                else -> null
            }
        }
    }

    private fun clip(s: String): String {
        val sb = StringBuilder()
        for (c in s) {
            if (sb.length >= 40) break
            if (!isControl(c)) sb.append(c)
        }
        return sb.toString()
    }
}
