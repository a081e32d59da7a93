package com.brarator.android.fieldtest

/**
 * Behaviour of a NAT at MAPPING (RFC 4787).
 */
internal enum class MappingKind { INDEPENDENT, DEPENDENT, UNKNOWN }
