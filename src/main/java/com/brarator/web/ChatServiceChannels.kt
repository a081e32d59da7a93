/*
 * Holds two fixed integer permission values as shared compile-time constants.
 */
package com.brarator.web

internal object ChatServiceChannels {
    const val AdminPerms = 287
    const val MemberPerms = 263
}
