/*
 * Provides GF(16) arithmetic for UOV over the field GF(2)[x]/(x^4 + x + 1). Elements are packed
 * as nibbles, low nibble first: element i of a byte string sits in byte i / 2, and of a long in
 * bits 4·(i mod 16) to 4·(i mod 16) + 3, so four little-endian longs hold one 64-element vector.
 * Scalars enter products as four mask words (all ones where the scalar's bit is set), so no
 * product branches on or indexes by secret data; only mulTable, used on public values, is a
 * lookup.
 */
package com.brarator.crypto.uov

/**
 * GF(16) helpers on nibble-packed `Long`s and byte strings: multiply by `x`, scalar products via
 * masks, masked accumulation into four bit-planes and their recombination, and element access.
 */
internal object Gf16 {
    /** The low bit of every nibble. */
    private const val Lsb = 0x1111111111111111L
    /** The three low bits of every nibble. */
    private const val Low3 = 0x7777777777777777L

    /**
     * Multiplies each of the 16 nibbles of [a] by `x`: a shift left by one, and where bit 3 falls
     * out, `x^4 = x + 1` (0b0011) is added back into that nibble.
     */
    fun mulX(a: Long): Long = ((a and Low3) shl 1) xor (((a ushr 3) and Lsb) * 3L)

    /** All ones when bit [k] of the element [e] is set, else zero. */
    fun mask(e: Int, k: Int): Long = -((e ushr k) and 1).toLong()

    /** Reads 8 bytes at [off] as a little-endian long. */
    fun readLE64(b: ByteArray, off: Int): Long {
        var r = 0L
        for (i in 7 downTo 0) r = (r shl 8) or (b[off + i].toLong() and 0xFFL)
        return r
    }

    /** Writes [v] as 8 little-endian bytes at [off]. */
    fun writeLE64(b: ByteArray, off: Int, v: Long) {
        for (i in 0 until 8) b[off + i] = (v ushr (8 * i)).toByte()
    }

    /** Element [idx] of the nibble-packed string starting at byte [off]. */
    fun getEle(b: ByteArray, off: Int, idx: Int): Int =
        (b[off + (idx shr 1)].toInt() ushr ((idx and 1) * 4)) and 0xF

    /** Sets element [idx] of the nibble-packed string [b] to the low nibble of [v]. */
    fun setEle(b: ByteArray, idx: Int, v: Int) {
        val sh = (idx and 1) * 4
        val i = idx shr 1
        b[i] = ((b[i].toInt() and (0xF shl sh).inv()) or ((v and 0xF) shl sh)).toByte()
    }

    /** Writes every long of [src] as little-endian bytes into [dst] from [off]. */
    fun storeVecs(src: LongArray, dst: ByteArray, off: Int) {
        for (i in src.indices) writeLE64(dst, off + i * 8, src[i])
    }

    /** Reads [len] bytes of [src] from [off] (a multiple of 8) as little-endian longs. */
    fun loadVecs(src: ByteArray, off: Int, len: Int): LongArray =
        LongArray(len / 8) { readLE64(src, off + it * 8) }

    /**
     * Adds the 4-long vector `vec[vecOff..vecOff+3]` into the bit-plane accumulator of 16 longs at
     * [accOff], under the masks of a scalar's bits: plane `k` (longs `accOff + 4k .. +3`) takes the
     * vector where mask `k` is set. [combine] later weights plane `k` by `x^k`.
     */
    fun accumulateMasked(
        acc: LongArray, accOff: Int, vec: LongArray, vecOff: Int,
        m0: Long, m1: Long, m2: Long, m3: Long,
    ) {
        for (t in 0 until 4) {
            val v = vec[vecOff + t]
            acc[accOff + t] = acc[accOff + t] xor (v and m0)
            acc[accOff + 4 + t] = acc[accOff + 4 + t] xor (v and m1)
            acc[accOff + 8 + t] = acc[accOff + 8 + t] xor (v and m2)
            acc[accOff + 12 + t] = acc[accOff + 12 + t] xor (v and m3)
        }
    }

    /**
     * Folds the four bit-planes at [accOff] into one 4-long vector, `p0 + x·p1 + x²·p2 + x³·p3` by
     * Horner's rule, and writes (not adds) it to `dst[dstOff..dstOff+3]`.
     */
    fun combine(acc: LongArray, accOff: Int, dst: LongArray, dstOff: Int) {
        for (t in 0 until 4) {
            val r = mulX(mulX(mulX(acc[accOff + 12 + t]) xor acc[accOff + 8 + t]) xor acc[accOff + 4 + t])
            dst[dstOff + t] = r xor acc[accOff + t]
        }
    }

    /** Multiplies each of the 16 nibbles of [a] by the scalar [s] without branching on either. */
    fun mulScalar(a: Long, s: Int): Long {
        val b = mulX(a)
        val c = mulX(b)
        val d = mulX(c)
        return (a and mask(s, 0)) xor (b and mask(s, 1)) xor (c and mask(s, 2)) xor (d and mask(s, 3))
    }

    /** Product of two elements. */
    private fun mul(a: Int, b: Int): Int = mulScalar(a.toLong() and 0xFL, b).toInt() and 0xF

    /** `mulTable[a * 16 + b] = a · b`, for products of public values. */
    val mulTable: ByteArray = ByteArray(256) { mul(it ushr 4, it and 0xF).toByte() }

    /** The inverse `a^14` of a non-zero element; 0 maps to 0. */
    fun inv(a: Int): Int {
        val a2 = mul(a, a)
        val a4 = mul(a2, a2)
        val a8 = mul(a4, a4)
        return mul(mul(a8, a4), a2)
    }

    /** 1 when the low nibble of [x] is non-zero, else 0; higher bits of [x] are ignored. */
    fun isNonZero(x: Int): Int {
        val v = x and 0xF
        return (v or -v) ushr 31
    }
}
