/*
 * Represents, serializes and parses objection evidence. toJson and parse mirror each other on the
 * Kind, Node, Receipt, Index and LinkKey fields, and references lists the nodes the evidence names
 * by decoding the receipt's tips.
 */
package com.brarator.dag

import com.brarator.protocol.b64
import com.brarator.protocol.unb64
import com.brarator.sync.TipReceipt

/**
 * Evidence against a node, in two kinds:
 *   - Backdate: carries a tip receipt for the node.
 *   - BadKeyring: carries a 32-byte link key and its index.
 */
class Objection(val kind: String, val node: ByteArray, val receipt: ByteArray?, val index: Int, val linkKey: ByteArray?) {
    fun toJson(): String {
        val obj = jsonObjectOf("Kind" to jv(kind), "Node" to jv(b64(node)))
        if (receipt != null) {
            obj["Receipt"] = jv(b64(receipt))
        }
        // Index is written only alongside LinkKey, so the zero index of a Backdate objection never
        // appears in its JSON.
        if (linkKey != null) {
            obj["Index"] = jv(index); obj["LinkKey"] = jv(b64(linkKey))
        }
        return obj.toJsonString()
    }

    /** Nodes the evidence depends on: the node itself plus any receipt tips. */
    fun references(): List<ByteArray> =
        buildList {
            add(node)
            receipt?.let { addAll(TipReceipt.decode(it).tips) }
        }

    companion object {
        const val Backdate = "Backdate"
        const val BadKeyring = "BadKeyring"
        /**
         * Returns null for null input, malformed JSON, a missing field, bad base64, a node that is
         * not 32 bytes or an unknown kind; every thrown exception becomes null.
         */
        fun parse(json: String?): Objection? {
            if (json == null) {
                return null
            }
            return try {
                val obj = obj(jsonParse(json)!!)
                val kind = obj["Kind"]!!.str()
                val node = unb64(obj["Node"]!!.str()).takeIf { it.size == 32 } ?: return null
                when (kind) {
                    Backdate -> {
                        val receipt = unb64(obj["Receipt"]!!.str())
                        // Decoding here both validates the receipt and gives the tip count checked
                        // below.
                        val decoded = TipReceipt.decode(receipt)
                        // Receipts naming more than 256 tips are rejected.
                        if (decoded.tips.size > 256) null else Objection(kind, node, receipt, 0, null)
                    }
                    BadKeyring -> {
                        val linkKey = unb64(obj["LinkKey"]!!.str())
                        val index = obj["Index"]!!.int
                        // A negative index, or a link key of any length other than 32 bytes, is
                        // rejected.
                        if (linkKey.size == 32 && index >= 0) {
                            Objection(kind, node, null, index, linkKey)
                        } else {
                            null
                        }
                    }
                    else -> null
                }
            } catch (e: Exception) {
                null
            }
        }
    }
}
