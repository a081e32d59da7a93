package com.brarator.net

import com.brarator.protocol.json.JsonNode
import com.brarator.protocol.json.JsonObject
import com.brarator.protocol.json.JsonValue
import java.io.File

// Connection settings the UI surfaces and the link consults. Persisted to a small file so the
// metered flag survives restarts.
object ConnectionSettings {
    private val gate = Any()
    private var path: File? = null

    // The user's metered-environment flag.
    @Volatile private var userMetered = false
    // Set by a platform adapter that can detect metered state. Metered = either source.
    @JvmStatic @Volatile var systemMetered = false
    // Whether the device is on mains power.
    @JvmStatic @Volatile var onMains = true
    val metered: Boolean get() = userMetered || systemMetered

    // Raw user metered preference (system-detected metered excluded) - for the settings toggle's
    // checked state, so it reflects what the user set rather than an OR with what's auto-detected.
    val userSetting: Boolean get() = userMetered

    fun load(directory: File) {
        synchronized(gate) {
            val file = File(directory, "connection.json")
            path = file
            var loaded = false
            try {
                if (file.exists()) {
                    val root = JsonNode.parse(file.readText()) as? JsonObject
                    loaded = (root?.get("metered") as? JsonValue)?.tryGetBool() ?: false
                }
            } catch (_: Exception) {
            }
            userMetered = loaded
        }
    }

    fun setMetered(metered: Boolean) {
        synchronized(gate) {
            userMetered = metered
            try { path?.writeText("""{"metered":$metered}""") } catch (_: Exception) {}
        }
    }
}
