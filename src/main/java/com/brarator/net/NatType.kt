package com.brarator.net

/// The NAT classification made visible: one of four labels (plus unknown),
/// with the whole disclosure derived from it. `ipv6` holds bare addresses
/// with any scope stripped.
data class NatType(
    val label: String,
    val qualifier: String?,
    val reason: String,
    val title: String,
    /// A color name, not a literal color value.
    val color: String,
    val explanation: String,
    val ipv6: List<String>,
    val ipv6Text: String
)
