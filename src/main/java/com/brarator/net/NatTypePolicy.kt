/*
 * Turns measured network inputs into one NatType label with its title, color and explanation.
 * classify first filters the interface IPv4 addresses and global IPv6 addresses, then works out a
 * carrier-grade reason, and finally chooses the label in a fixed order of precedence. make derives
 * all display text from the label, the qualifier, the reason and whether any IPv6 address exists.
 */
package com.brarator.net

import java.net.Inet4Address
import java.net.InetAddress

object NatTypePolicy {
    const val Open = "open"
    const val Moderate = "moderate"
    const val Strict = "strict"
    const val CarrierGrade = "carrier-grade"
    const val Unknown = "unknown"

    /**
     * True only for IPv4 addresses whose first octet is 192, second and third are 0, and fourth is
     * below 8.
     */
    fun isXlatV4(address: InetAddress): Boolean =
        address is Inet4Address && (address.address[0].toInt() and 0xFF) == 0xC0 &&
            address.address[1].toInt() == 0 && address.address[2].toInt() == 0 &&
            (address.address[3].toInt() and 0xFF) < 8

    /**
     * True for IPv4 addresses with first octet 100 and second octet between 64 and 127.
     */
    fun isSharedV4(address: InetAddress): Boolean =
        address is Inet4Address && address.address[0].toInt() == 100 &&
            (address.address[1].toInt() and 0xFF).let { it in 64..127 }

    fun classify(input: NatInputs): NatType {
        val usable = input.interfaceV4.filter {
            it is Inet4Address && !DotNetIp.isLoopback(it) && !it.isAnyLocalAddress
        }
        // Scopes are stripped before distinct, so the same address on two interfaces appears once.
        val ipv6 = input.globalV6.filter(Stun::isGlobalV6)
            .map { EndpointRegistry.stripScope(DotNetIp.format(it)) }.distinct()
        val public = input.publicV4
        // Cases are tried in order and the first match wins: a mix of xlat and shared addresses
        // gives cgnat-interface, while all-xlat gives xlat-interface.
        val carrier = when {
            usable.isNotEmpty() && usable.all(::isXlatV4) -> "xlat-interface"
            usable.isNotEmpty() && usable.all {
                isXlatV4(it) || isSharedV4(it)
            } -> "cgnat-interface"
            // With no usable interface address, a measured public address means something between
            // us and the outside translated it.
            usable.isEmpty() && public != null -> "translated"
            input.addressSplitRecently -> "address-split"
            input.addressChangedRecently -> "address-changed"
            else -> null
        }
        // A public interface address that equals the STUN-seen address returns Open before any
        // carrier reason is looked at, even a recent split.
        if (public != null && usable.any { it == public && Stun.isPublicRoutableV4(it) }) {
            return make(Open, null, "no-nat", ipv6)
        }
        if (carrier != null) {
            // The STUN mapping only becomes a qualifier here; an unmeasured mapping leaves a plain
            // Carrier-Grade title.
            val mapping = when (input.mapping) {
                StunMapping.Independent -> Moderate
                StunMapping.Dependent -> Strict
                else -> null
            }
            return make(CarrierGrade, mapping, carrier, ipv6)
        }
        // Reachability without contacting first is only consulted once no carrier reason applies,
        // so carrier-grade networks never come out as Open this way.
        if (input.unsolicitedReached) return make(Open, null, "unsolicited", ipv6)
        if (input.mapping == StunMapping.Independent) return make(Moderate, null, "port-kept", ipv6)
        if (input.mapping == StunMapping.Dependent) return make(Strict, null, "port-changes", ipv6)
        // The no-ipv4 reason needs both no usable interface and no public address; any other
        // fall-through means the mapping was not measured.
        return make(
            Unknown, null,
            if (usable.isEmpty() && public == null) "no-ipv4" else "not-measured",
            ipv6
        )
    }

    private fun make(label: String, qualifier: String?, reason: String, ipv6: List<String>): NatType {
        val has = ipv6.isNotEmpty()
        val title = when (label) {
            Open -> "Open"
            Moderate -> "Moderate"
            Strict -> "Strict"
            CarrierGrade -> when (qualifier) {
                Moderate -> "Moderate Carrier-Grade"
                Strict -> "Strict Carrier-Grade"
                else -> "Carrier-Grade"
            }
            else -> "Unknown"
        }
        val color = when (label) {
            Open -> "green"
            Moderate -> "yellow"
            Strict -> "orange"
            CarrierGrade -> "red"
            else -> "grey"
        }
        val explanation = when (label) {
            Open -> if (reason == "no-nat") {
                "Nothing translates your address: others can reach this device directly."
            } else {
                "Others can reach this device even if it never contacted them first."
            }
            Moderate ->
                "Your router keeps the same outside port for everyone, so others can usually get through to you."
            Strict ->
                "Your router picks a new outside port for every contact; \"Force a link\" works when the other side is Moderate or Open."
            // The advice depends on whether any global IPv6 address survived filtering.
            CarrierGrade -> if (has) {
                "Your carrier shares and keeps changing your outside address. Use the IPv6 address below to connect."
            } else {
                "Your carrier shares and keeps changing your outside address, and this network gives you no IPv6, so connecting over the internet may not work from here."
            }
            else -> if (reason == "no-ipv4") {
                // This branch is reached only for Unknown with reason no-ipv4.
                if (has) "This network has no IPv4. Use the IPv6 address below to connect."
                else "No internet address found yet."
            } else {
                "Not measured yet: it needs answers from two address servers (it asks when you make an invite or force a link)."
            }
        }
        // ipv6Text is derived from the same emptiness check, so it always agrees with the
        // explanation.
        return NatType(
            label, qualifier, reason, title, color, explanation, ipv6,
            if (has) "IPv6: direct (no NAT)" else "IPv6: none on this network"
        )
    }
}
