/*
 * Names the signature pair that travels with a device statement.
 */
package com.brarator.dag

/** One signature on a [DeviceStatement]: (signer's device key, signature bytes). */
typealias DeviceSignature = Pair<ByteArray, ByteArray>
