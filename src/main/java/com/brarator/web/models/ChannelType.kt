/*
 * Values are one-letter uppercase codes, so comparisons against Channel.type must use these exact
 * strings.
 */
package com.brarator.web.models

/** Channel kinds returned by Channel.type. */
object ChannelType {
    const val Open    = "O"   // public channel
    const val Private = "P"   // private channel
    const val Direct  = "D"   // direct message between two users
    const val Group   = "G"   // group message
}
