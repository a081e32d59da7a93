/*
 * Holds a four-byte IPv4 address and port, checked on construction, and compares addresses by byte
 * content rather than by array identity.
 */
package com.brarator.android.fieldtest

/** An IPv4 address and port. */
class V4Endpoint(val ip: ByteArray, val port: Int) {
    init {
        require(ip.size == 4 && port in 0..65535)
    }

    val ipText: String get() = V4.text(ip)
    fun sameIp(o: V4Endpoint?) = o != null && o.ip.contentEquals(ip)
    fun same(o: V4Endpoint?) = sameIp(o) && o!!.port == port
    override fun toString() = "$ipText:$port"
}
