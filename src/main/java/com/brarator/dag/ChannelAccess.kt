/*
 * Holds an Int perms value, a network id and a type; equality is by reference.
 */
package com.brarator.dag

class ChannelAccess(val perms: Int, val networkId: ByteArray, val type: Int)
