/*
 * Permission bit flags. Each is a distinct power of two from 0x01 to 0x80, so they combine into
 * one mask by bitwise OR.
 */
package com.brarator.chat.dagchat.dag

object NetworkPerm {
    const val SEND_DMS             = 0x01
    const val CREATE_GMS           = 0x02
    const val CREATE_PRIVATE_CHANNEL = 0x04
    const val CREATE_PUBLIC_CHANNEL  = 0x08
    const val CREATE_INVITES       = 0x10
    const val MANAGE_USERS         = 0x20
    const val MANAGE_INFO          = 0x40
    const val OWNER                = 0x80
}
