/*
 * Builds, encodes and parses a person's device-list statement. The constructor sorts its device,
 * box and consent lists and encodes them once into body, and id hashes the labelled body. parse
 * accepts only a body that re-encodes byte for byte to itself, so an accepted statement has one
 * encoding and one id. makeBox and openBox wrap a 32-byte person KEM seed for one device, using a
 * key bound to both the person and the device. The envelope helpers pair a statement body with a
 * flat, sorted signature list in a two-field JSON object.
 */
package com.brarator.dag

import com.brarator.protocol.Aead
import com.brarator.protocol.ByteUtil
import com.brarator.protocol.CryptoBridge
import com.brarator.protocol.Hashes
import com.brarator.protocol.WireReader
import com.brarator.protocol.WireWriter
import com.brarator.protocol.asciiBytes
import com.brarator.protocol.b64
import com.brarator.protocol.hex
import com.brarator.protocol.slice
import com.brarator.protocol.unb64
import com.brarator.protocol.utf8Bytes
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

/**
 * The [id] hashes [signedContent], which is [Label] followed by [body].
 */
class DeviceStatement(
    val person: ByteArray,
    val prev: ByteArray,
    val t: Long,
    val primary: ByteArray,
    devices: List<Pair<ByteArray, String>>,
    val kem: ByteArray,
    /** Each entry is `Box(device, ciphertext, sealed)`. */
    boxes: List<Box>,
    consents: List<Pair<ByteArray, ByteArray>>,
    val seize: Boolean = false,
) {
    class Box(val device: ByteArray, val ciphertext: ByteArray, val sealed: ByteArray)

    /**
     * Sorting by the hex of the device key keeps the encoding, and so id, independent of the
     * caller's list order. parse demands this same order, strictly increasing.
     */
    val devices: List<Pair<ByteArray, String>> =
        devices.sortedWith(compareBy { it.first.hex() })
    val boxes: List<Box> = boxes.sortedWith(compareBy { it.device.hex() })
    val consents: List<Pair<ByteArray, ByteArray>> =
        consents.sortedWith(compareBy { it.first.hex() })

    /**
     * This must stay below the three sorted lists. Initializers run top to bottom, so encode()
     * placed earlier would read lists that are not yet set.
     */
    val body: ByteArray = encode()
    val id: ByteArray = Hashes.id(signedContent())

    fun lists(device: ByteArray): Boolean =
        devices.any { it.first.contentEquals(device) }

    fun signedContent(): ByteArray = ByteUtil.concat(Label.asciiBytes(), body)

    private fun encode(): ByteArray {
        // The `this.` qualifiers select the sorted properties. The constructor parameters with the
        // same names still hold the unsorted lists.
        val writer = WireWriter().u8(if (seize) SeizeFormat else Format).bytes(person)
            .bytes(prev).uvarint(t).bytes(primary).u8(this.devices.size)
        for ((device, name) in this.devices) {
            writer.bytes(device).lenBytes(name.utf8Bytes())
        }
        writer.bytes(kem).u8(this.boxes.size)
        for (box in this.boxes)
            writer.bytes(box.device).bytes(box.ciphertext).bytes(box.sealed)
        writer.u8(this.consents.size)
        for ((device, consent) in this.consents)
            writer.bytes(device).bytes(consent)
        return writer.toByteArray()
    }

    companion object {
        const val Format = 0x01
        const val SeizeFormat = 0x02
        const val Label = "brarator/devices/v1"
        const val BoxLabel = "brarator/person-kem-box/v1"
        const val ConsentLabel = "brarator/device-consent/v1"
        const val MaxDevices = 16
        const val MaxName = 32
        const val SealedLength = 60
        const val SignatureEntry = 64 + 64

        fun consentContent(person: ByteArray, device: ByteArray): ByteArray =
            ByteUtil.concat(ConsentLabel.asciiBytes(), person, device)

        private fun strictUtf8(bytes: ByteArray): String {
            return Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        }

        fun parse(body: ByteArray?): DeviceStatement? {
            // Oversized input is rejected before any reading starts.
            if (body == null || body.size > 65536) return null
            return try {
                val r = WireReader(body)
                val format = r.u8().toInt()
                if (format != Format && format != SeizeFormat) return null
                val person = r.bytes(32)
                val prev = r.bytes(32)
                val t = r.uvarint()
                val primary = r.bytes(32)
                val k = r.u8().toInt()
                // At least one device is required, which the primary check below relies on. Boxes
                // and consents may be empty.
                if (k < 1 || k > MaxDevices) return null
                val devices = (0 until k).map {
                    val device = r.bytes(32)
                    val n = r.uvarint()
                    if (n !in 0L..MaxName.toLong()) return null
                    device to strictUtf8(r.bytes(n.toInt()))
                }
                val kem = r.bytes(32)
                val b = r.u8().toInt()
                if (b > MaxDevices) return null
                val boxes = (0 until b).map {
                    Box(r.bytes(32), r.bytes(1088 + 32), r.bytes(SealedLength))
                }
                val c = r.u8().toInt()
                if (c > MaxDevices) return null
                val consents = (0 until c).map { r.bytes(32) to r.bytes(64 + 32) }
                // Trailing bytes after the last consent reject the body.
                if (r.remaining != 0) return null
                // A strict order also rules out duplicates. Two entries with the same device key
                // give last >= hex, so the body is rejected.
                if (!increasing(devices.map { it.first })) return null
                if (!increasing(boxes.map { it.device })) return null
                if (!increasing(consents.map { it.first })) return null
                // The primary key must be one of the listed devices.
                if (devices.none { it.first.contentEquals(primary) }) return null
                // Only the canonical encoding is accepted.
                DeviceStatement(
                    person = person, prev = prev, t = t, primary = primary, devices = devices,
                    kem = kem, boxes = boxes, consents = consents, seize = format == SeizeFormat,
                ).takeIf { it.body.contentEquals(body) }
            } catch (_: Exception) {
                // Reading past the end of the body, or a name that is not valid UTF-8 under
                // strictUtf8, throws and ends up here as null.
                null
            }
        }

        /**
         * Compares hex strings, which is the same key the constructor sorts by. An empty or
         * single-item list counts as increasing.
         */
        private fun increasing(items: List<ByteArray>): Boolean {
            var last: String? = null
            for (item in items) {
                val hex = item.hex()
                if (last != null && last >= hex) return false;last = hex
            }
            return true
        }

        /**
         * Mixing person and device into the KDF input ties the box key to that pair. A box copied
         * under another person or device therefore fails to open.
         */
        private fun boxKey(sharedSecret: ByteArray, person: ByteArray, device: ByteArray): ByteArray =
            Hashes.kdf(ByteUtil.concat(sharedSecret, person, device), BoxLabel, 32)

        fun makeBox(
            deviceKemPub: ByteArray,
            person: ByteArray,
            device: ByteArray,
            personKemSeed: ByteArray
        ): Box {
            // Encapsulates to the device's KEM public key. The resulting ciphertext lets only the
            // holder of the matching private key recover the shared secret that seals the seed.
            val encapsulation = CryptoBridge.kem.encapsulate(deviceKemPub)
            return Box(
                device, encapsulation.ciphertext,
                Aead.seal(boxKey(encapsulation.sharedSecret, person, device), personKemSeed)
            )
        }

        fun openBox(box: Box, person: ByteArray, deviceKemPriv: ByteArray): ByteArray? = try {
            val shared = CryptoBridge.kem.decapsulate(deviceKemPriv, box.ciphertext)
            // Returns null when the AEAD open fails, or when the plaintext is not exactly 32
            // bytes. Exceptions from decapsulation also become null.
            Aead.open(boxKey(shared, person, box.device), box.sealed)
                ?.takeIf { it.size == 32 }
        } catch (_: Exception) {
            null
        }

        /**
         * Entries are sorted by the hex of their first element and joined with no separators, so
         * the output length is the entry count times SignatureEntry.
         */
        fun encodeSignatures(signatures: List<Pair<ByteArray, ByteArray>>): ByteArray = ByteUtil.concat(
            signatures.sortedWith(compareBy { it.first.hex() }).map { ByteUtil.concat(it.first, it.second) }
        )

        fun decodeSignatures(bytes: ByteArray?): List<Pair<ByteArray, ByteArray>>? {
            // Example: 256 bytes split into two entries, each a 32-byte first part and the rest of
            // its 128 bytes. Empty input yields an empty list. More than 32 entries is rejected.
            if (bytes == null || bytes.size % SignatureEntry != 0 || bytes.size / SignatureEntry > MaxDevices * 2) return null
            return (0 until bytes.size step SignatureEntry).map {
                bytes.slice(it, it + 32) to bytes.slice(it + 32, it + SignatureEntry)
            }
        }

        fun toEnvelopeJson(
            statement: DeviceStatement,
            signatures: List<Pair<ByteArray, ByteArray>>
        ): String = jsonObjectOf(
            "Statement" to jv(b64(statement.body)),
            "Signatures" to jv(b64(encodeSignatures(signatures))),
        ).toJsonString()

        fun fromEnvelopeJson(json: String?): Pair<DeviceStatement, List<Pair<ByteArray, ByteArray>>>? {
            if (json == null) return null
            return try {
                // A missing field or a non-string value throws, either through !! or in the
                // helpers, and the catch turns that into null.
                val o = obj(jsonParse(json)!!)
                // Exactly two fields are allowed, so any extra key rejects the whole envelope.
                if (o.count != 2) return null
                val statement = parse(unb64(str(o["Statement"]!!))) ?: return null
                val sigs = decodeSignatures(unb64(str(o["Signatures"]!!))) ?: return null
                statement to sigs
            } catch (_: Exception) {
                null
            }
        }
    }
}
