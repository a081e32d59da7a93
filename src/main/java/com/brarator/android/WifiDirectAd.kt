package com.brarator.android

/**
 * The announcement a broadcasting device puts on its group's service. `v` is always present.
 * `n` — nonce, 16 hex chars. `g`/`s`/`c`/`f` — group id (16 hex), the separator used by its
 * name, clients currently connected, free slots; absent when no group is up.
 */
class WifiDirectAd(
    val nonce: String,
    val group: Group?
) {
    class Group(val id: String, val separator: String, val clients: Int, val free: Int) {
        fun idBytes(): ByteArray = WifiDirectCodes.unhex(id)
        fun name(): String = WifiDirectCodes.groupName(idBytes(), separator)
    }

    fun txt(): Map<String, String> = buildMap {
        put("v", "2")
        put("n", nonce)
        val group = group ?: return@buildMap
        put("g", group.id)
        put("s", group.separator)
        put("c", group.clients.toString())
        put("f", group.free.toString())
    }

    companion object {
        private const val Hex = 16
        private val Keys = setOf("v", "n", "g", "s", "c", "f")

        // Canonical decimal of at most two digits. Leading zeros are rejected.
        private fun count(text: String?): Int? {
            if (text.isNullOrEmpty() || text.length > 2) return null
            if (!text.all { it in '0'..'9' }) return null
            if (text.length == 2 && text[0] == '0') return null
            return text.toInt()
        }

        fun parse(txt: Map<String, String>?): WifiDirectAd? {
            if (txt == null || txt.size != 2 && txt.size != 6) return null
            if (txt.entries.sumOf { it.key.length + it.value.length } > 80) return null
            // Unknown keys are rejected rather than ignored.
            if (txt.keys.any { it !in Keys }) return null
            if (txt["v"] != "2") return null
            val nonce = txt["n"]?.takeIf { WifiDirectCodes.isHex(it, Hex) } ?: return null
            if (txt.size == 2) return WifiDirectAd(nonce, null)
            val id = txt["g"]?.takeIf { WifiDirectCodes.isHex(it, Hex) } ?: return null
            val separator = txt["s"]?.takeIf { it in WifiDirectCodes.Separators } ?: return null
            val clients = count(txt["c"]) ?: return null
            val free = count(txt["f"]) ?: return null
            return WifiDirectAd(nonce, Group(id, separator, clients, free))
        }
    }
}
