/*
 * Defines permission bit flags that are combined with OR into one Int.
 */
package com.brarator.dag

/** Network permission bits. */
object NetworkPerm {
    const val SendDms = 0x01
    const val CreateGms = 0x02
    const val CreatePrivateChannel = 0x04
    const val CreatePublicChannel = 0x08
    const val CreateInvites = 0x10
    const val ManageUsers = 0x20
    const val ManageInfo = 0x40
    /**
     * 0x7F sets all seven bits below Owner.
     */
    const val AllButOwner = 0x7F
    /**
     * Equals ManageUsers (0x20) combined with ManageInfo (0x40).
     */
    const val Authority = 0x60
    const val Owner = 0x80
}
