/*
 * Lists the range classes an IPv4 address can be sorted into.
 */
package com.brarator.android.fieldtest

/** Range class of an IPv4 address. */
enum class V4Kind {
    PUBLIC, PRIVATE, CGNAT, CLAT, LOOPBACK, LINK_LOCAL, MULTICAST, DOCUMENTATION, RESERVED
}
