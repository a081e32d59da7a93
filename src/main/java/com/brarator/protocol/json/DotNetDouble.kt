/*
 * Turns a finite double into the shortest decimal text that parses back to the same value, using
 * fixed or E notation. format rejects NaN and infinities and handles signed zero. It then takes a
 * digit string and decimal point position from shortest and chooses a layout from that position
 * alone.
 */
package com.brarator.protocol.json

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.abs

/**
 * Formats doubles as the shortest round-trip invariant text:
 * - fixed notation when `-4 <= exponent <= 16`,
 * - `d.dddE±XX` scientific otherwise (exponent at least two digits, with explicit sign),
 * - `"0"`/`"-0"` for zero (sign preserved),
 * - throws [IllegalArgumentException] for NaN/Infinity.
 */
internal object DotNetDouble {

    fun format(d: Double): String {
        require(!d.isNaN() && !d.isInfinite()) {
            ".NET number values such as positive and negative infinity cannot be written as valid JSON."
        }
        // Zero compares equal to negative zero, so the sign is read from the division: 1.0 / -0.0
        // is negative infinity.
        if (d == 0.0) return if (1.0 / d < 0) "-0" else "0"

        val neg = d < 0
        val (digits, digPos) = shortest(abs(d)) // value = 0.DIGITS x 10^digPos (digits never start with 0)

        val sb = StringBuilder()
        if (neg) sb.append('-')

        // digPos is one more than the decimal exponent, so fixed notation covers exponents -4 to
        // 16: 1e-5 gives digits "1" and digPos -4 and prints 1E-05, while 1e20 gives digPos 21 and
        // prints 1E+20.
        if (digPos > 17 || digPos < -3) {
            // Scientific: D.DDDD E±XX with exponent at least two digits.
            sb.append(digits[0])
            if (digits.length > 1) sb.append('.').append(digits, 1, digits.length)
            val e = digPos - 1
            sb.append('E').append(if (e >= 0) '+' else '-')
            val ae = abs(e)
            if (ae < 10) sb.append('0')
            sb.append(ae)
        } else if (digPos <= 0) {
            // Value below 1: for 0.00012 the digits are "12" and digPos is -3, giving "0." then
            // three zeros then 12.
            sb.append("0.")
            repeat(-digPos) { sb.append('0') }
            sb.append(digits)
        } else if (digPos >= digits.length) {
            // Whole number: 100.0 gives digits "1" and digPos 3, so it is padded to 100.
            sb.append(digits)
            repeat(digPos - digits.length) { sb.append('0') }
        } else {
            // The point falls inside the digits: 1234.5 gives "12345" with digPos 4.
            sb.append(digits, 0, digPos).append('.').append(digits, digPos, digits.length)
        }
        return sb.toString()
    }

    /**
     * Shortest decimal (0.< digits > x10^digPos, no leading zeros) that parses back to [v]: for p = 1..17
     * significant digits, tries the nearest rounding, then the closer of the floor/ceiling roundings.
     */
    private fun shortest(v: Double): Pair<String, Int> {
        // BigDecimal(double) holds the exact binary value, so every rounding starts from the true
        // value rather than a printed approximation.
        val exact = BigDecimal(v)
        for (p in 1..17) {
            val nearest = exact.round(MathContext(p, RoundingMode.HALF_EVEN))
            val best = if (nearest.toDouble() == v) {
                nearest
            } else {
                val down = exact.round(MathContext(p, RoundingMode.FLOOR))
                val up = exact.round(MathContext(p, RoundingMode.CEILING))
                val downOk = down.toDouble() == v
                val upOk = up.toDouble() == v
                when {
                    // Both round-trip: take the closer one, preferring the lower on a tie.
                    downOk && upOk -> if (exact.subtract(down) > up.subtract(exact)) up else down
                    downOk -> down
                    upOk -> up
                    else -> null
                }
            }
            if (best != null) {
                val stripped = best.stripTrailingZeros()
                val digits = stripped.unscaledValue().toString() // positive, no leading zeros, no trailing zeros
                // Digit count minus scale places the point: 0.1 strips to unscaled 1 with scale 1,
                // so digPos is 0; 100 rounds to 1E+2 with scale -2, so digPos is 3.
                return digits to (digits.length - stripped.scale())
            }
        }
        throw IllegalStateException("unreachable: 17 digits always round-trip")
    }
}
