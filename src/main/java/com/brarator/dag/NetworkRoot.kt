/*
 * Builds and checks statements made by a network's root key. networkId hashes a domain tag with
 * the genesis root hash, a nonce and the creator hash. signedContent serializes a statement's
 * network id, sequence, kind and body under a root domain tag, and sign and verify apply UOV over
 * those bytes, so changing any one field breaks the signature. Statements travel either as base64
 * wire text through encode and decode, or as a RootStatement DAG command through toCommand and
 * fromCommand. Owner sets ride in the body as canonical lists of 32-byte hashes, built by
 * ownersBody and checked by parseOwners.
 */
package com.brarator.dag

import com.brarator.protocol.ByteUtil
import com.brarator.protocol.CryptoBridge
import com.brarator.protocol.Hashes
import com.brarator.protocol.KeyCodec
import com.brarator.protocol.WireReader
import com.brarator.protocol.WireWriter
import com.brarator.protocol.b64
import com.brarator.protocol.hex
import com.brarator.protocol.unb64

/**
 * Root authority: the network id is H(domain ‖ root ‖ nonce ‖ creator), so it
 * commits to the genesis root key. Root statements are signed over network id,
 * sequence number, kind and body.
 */
object NetworkRoot {
    /**
     * Statement kinds. Each kind is written into the signed content, so a signature made for one
     * kind does not verify for another.
     */
    const val KindRotate = "RotateRoot"
    const val KindOwners = "Owners"
    const val KindReplaceOwner = "ReplaceOwner"
    const val KindOwnersQuorum = "OwnersQuorum"
    const val KindOwnerQuorumRotate = "OwnerQuorumRotate"

    fun networkId(rootHash: ByteArray, nonce: ByteArray, creatorHash: ByteArray): ByteArray =
        Hashes.id(ByteUtil.concat("brarator/network/v2".ascii(), rootHash, nonce, creatorHash))

    /** Bytes a root signs for one statement — binds network, seq, kind, body. */
    fun signedContent(networkId: ByteArray, seq: Long, kind: String, body: ByteArray): ByteArray =
        WireWriter()
            .bytes("brarator/root/v1".ascii()).bytes(networkId).uvarint(seq)
            .lenBytes(kind.ascii()).lenBytes(body).toByteArray()

    /**
     * Owner-set body: 32-byte root hashes, dedup + sorted by hex, concatenated.
     */
    fun ownersBody(owners: Iterable<ByteArray>): ByteArray =
        owners.filter { it.size == 32 }.associateBy { it.hex() }
            .entries.sortedWith { a, b -> compareOrdinal(a.key, b.key) }.map { it.value }
            .let { ByteUtil.concat(*it.toTypedArray()) }

    /**
     * Returns null unless the body splits into whole 32-byte entries and equals its own canonical
     * re-encoding, so duplicate or out-of-order owners are rejected; e.g. a 64-byte body with the
     * larger hash first fails the comparison.
     */
    fun parseOwners(body: ByteArray): List<ByteArray>? {
        if (body.isEmpty() || body.size % 32 != 0) {
            return null
        }
        val owners = (0 until body.size step 32).map { body.copyOfRange(it, it + 32) }
        return owners.takeIf { ownersBody(it) contentEquals body }
    }

    class Statement(
        val networkId: ByteArray,
        val seq: Long,
        val kind: String,
        val body: ByteArray,
        val signature: ByteArray,
    )

    fun sign(rootSeed: ByteArray, networkId: ByteArray, seq: Long, kind: String, body: ByteArray): Statement =
        Statement(networkId, seq, kind, body, CryptoBridge.uov.sign(rootSeed, signedContent(networkId, seq, kind, body)))

    fun verify(rootPublicKey: ByteArray, statement: Statement): Boolean =
        KeyCodec.uovVerify(rootPublicKey, signedContent(statement.networkId, statement.seq, statement.kind, statement.body), statement.signature)

    fun encode(statement: Statement): String = b64(
        WireWriter().bytes(statement.networkId).uvarint(statement.seq)
            .lenBytes(statement.kind.ascii()).lenBytes(statement.body).lenBytes(statement.signature).toByteArray()
    )

    /**
     * Reads fields in the same order encode writes them. The network id is read as exactly 32
     * unprefixed bytes, so only 32-byte ids round-trip.
     */
    fun decode(text: String): Statement {
        val reader = WireReader(unb64(text.trimNet()))
        return Statement(
            networkId = reader.bytes(32),
            seq = reader.uvarint(),
            kind = reader.lenBytes().asciiString(),
            body = reader.lenBytes(),
            signature = reader.lenBytes(),
        )
    }

    fun toCommand(statement: Statement): DagTransactionCommand =
        DagTransactionCommand.create(
            "RootStatement",
            "NetworkIdHash" to b64(statement.networkId),
            "Seq" to statement.seq,
            "Kind" to statement.kind,
            "Body" to b64(statement.body),
            "Signature" to b64(statement.signature),
        )

    /**
     * Returns null on any missing or mistyped field and on any key outside the five written by
     * toCommand, so extra data cannot ride along with a statement.
     */
    fun fromCommand(command: DagTransactionCommand): Statement? {
        val networkId = JsonUtil.toBytes(command.data["NetworkIdHash"])
        val body = JsonUtil.toBytes(command.data["Body"])
        val signature = JsonUtil.toBytes(command.data["Signature"])
        val seq = command.data["Seq"] as? Long
        val kind = command.data["Kind"] as? String
        return if (networkId == null || body == null || signature == null || seq == null || kind == null ||
            command.data.keys.any { it !in setOf("NetworkIdHash", "Seq", "Kind", "Body", "Signature") }
        ) {
            null
        } else {
            Statement(networkId, seq, kind, body, signature)
        }
    }
}
