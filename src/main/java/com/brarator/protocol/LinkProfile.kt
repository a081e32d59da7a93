/*
 * Bundles the intervals and feature switches that set the protocol's cadence: hellos, peer
 * exchange, anti-entropy, receipts, clock heartbeats, liveness, cooldowns and resend spacing. Two
 * presets exist. The LoRa one is far slower, for example helloKeyedMs 120000 against 15000, which
 * is 8 times longer. It also sets the peer-exchange interval to 0, disables LAN sweep, IPv6
 * multicast and on-demand STUN, and uses the LoRa tree role. Code reads the process-wide current
 * profile, and because this is a data class a variant can be built from a preset with copy.
 */
package com.brarator.protocol

/**
 * Link profile: the selector of protocol cadence. All durations are in milliseconds.
 */
data class LinkProfile(
        val name: String,
        val helloUnkeyedMs: Long,
        val helloKeyedMs: Long,
        val lanSweep: Boolean,
        val pexEveryMs: Long,
        val haveAntiEntropyMs: Long,
        val receiptEveryMs: Long,
        val clockHeartbeatMs: Long,
        val onlineWindowMs: Long,
        val livenessMs: Long,
        val wantCooldownMs: Long,
        val resendSpacingMs: Long,
        val stunOnDemand: Boolean = true,
        val recallRoundMs: Long = 15_000L,
        val lanV6Multicast: Boolean = true,
        val receiptRelayMs: Long = 5_000L,
        val role: TreeRole = TreeRole.Normal,
        /** Hold a platform power policy keeps the node reachable for; 0 = none (set by the Android app). */
        val nominalHoldMs: Long = 0L,
        /** Off-mains threshold in seconds a platform power policy applies; 0 = none (set by the Android app). */
        val offAcThresholdSecs: Long = 0L
) {
    companion object {

        /** Default cadence. */
        @JvmField
        val Normal =
                LinkProfile(
                        name = "normal",
                        helloUnkeyedMs = 5000,
                        helloKeyedMs = 15000,
                        lanSweep = true,
                        pexEveryMs = 60000,
                        haveAntiEntropyMs = 30000,
                        receiptEveryMs = 25000,
                        clockHeartbeatMs = 60000,
                        onlineWindowMs = 60000,
                        livenessMs = 45000,
                        wantCooldownMs = 1500,
                        resendSpacingMs = 0
                )

        /** Slower cadence for low-bandwidth (LoRa) links. */
        @JvmField
        val LowBandwidth =
                LinkProfile(
                        name = "low-bandwidth",
                        helloUnkeyedMs = 60000,
                        helloKeyedMs = 120000,
                        lanSweep = false,
                        pexEveryMs = 0,
                        haveAntiEntropyMs = 300000,
                        receiptEveryMs = 300000,
                        clockHeartbeatMs = 600000,
                        onlineWindowMs = 600000,
                        livenessMs = 700000,
                        wantCooldownMs = 20000,
                        resendSpacingMs = 15000,
                        stunOnDemand = false,
                        recallRoundMs = 3_600_000L,
                        lanV6Multicast = false,
                        receiptRelayMs = 300_000L,
                        role = TreeRole.LoRa
                )

        /**
         * The active profile. Defaults to [Normal]. `@Volatile` so other threads' reads
         * see a swap.
         */
        @JvmStatic @Volatile var current: LinkProfile = Normal
    }
}
