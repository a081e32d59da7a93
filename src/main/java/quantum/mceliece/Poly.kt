package quantum.mceliece

/**
 * Polynomial over GF(2^m), coefficients lowest degree first (c[i] belongs to x^i).
 * Trailing zero coefficients are allowed; the degree ignores them.
 */
internal class Poly(val c: IntArray) {

    /** Degree, -1 for the zero polynomial. */
    val degree: Int
        get() {
            for (i in c.size - 1 downTo 0) if (c[i] != 0) return i
            return -1
        }

    /** Coefficient of x^i, 0 past the stored ones. */
    fun getCoeff(i: Int): Int = if (i < c.size) c[i] else 0

    companion object {

        /** a + b: coefficient-wise xor. */
        fun add(a: Poly, b: Poly): Poly {
            val r = IntArray(maxOf(a.c.size, b.c.size))
            for (i in r.indices) r[i] = a.getCoeff(i) xor b.getCoeff(i)
            return Poly(r)
        }

        fun mul(a: Poly, b: Poly, gf: GF): Poly {
            val da = a.degree
            val db = b.degree
            if (da < 0 || db < 0) return Poly(IntArray(1))
            val r = IntArray(da + db + 1)
            for (i in 0..da) {
                if (a.c[i] == 0) continue
                for (j in 0..db) r[i + j] = r[i + j] xor gf.mul(a.c[i], b.c[j])
            }
            return Poly(r)
        }

        fun mulScalar(a: Poly, s: Int, gf: GF): Poly = Poly(IntArray(a.c.size) { gf.mul(a.c[it], s) })

        /** Quotient and remainder of a / b; b must not be zero. */
        private fun divMod(a: Poly, b: Poly, gf: GF): Pair<Poly, Poly> {
            val db = b.degree
            if (db < 0) throw ArithmeticException("Division by the zero polynomial.")
            val r = a.c.copyOf()
            val da = a.degree
            if (da < db) return Pair(Poly(IntArray(1)), Poly(r))
            val q = IntArray(da - db + 1)
            val lcInv = gf.inv(b.c[db])
            for (i in da downTo db) {
                if (r[i] == 0) continue
                val f = gf.mul(r[i], lcInv)
                q[i - db] = f
                for (j in 0..db) r[i - db + j] = r[i - db + j] xor gf.mul(f, b.c[j])
            }
            return Pair(Poly(q), Poly(r))
        }

        /** a mod g. */
        fun mod(a: Poly, g: Poly, gf: GF): Poly = divMod(a, g, gf).second

        /** Value at x (Horner). */
        fun evaluate(a: Poly, x: Int, gf: GF): Int {
            var r = 0
            for (i in a.c.size - 1 downTo 0) r = gf.mul(r, x) xor a.c[i]
            return r
        }

        /**
         * Extended Euclid on (a, b), stopped at the first remainder of degree <= [stopDegree].
         * Returns [r, u, v] with r = u*a + v*b.
         */
        fun eea(a: Poly, b: Poly, stopDegree: Int, gf: GF): Array<Poly> {
            var r0 = a; var r1 = b
            var u0 = Poly(intArrayOf(1)); var u1 = Poly(IntArray(1))
            var v0 = Poly(IntArray(1)); var v1 = Poly(intArrayOf(1))
            while (r1.degree > stopDegree) {
                val (q, r) = divMod(r0, r1, gf)
                r0 = r1; r1 = r
                val u = add(u0, mul(q, u1, gf)); u0 = u1; u1 = u
                val v = add(v0, mul(q, v1, gf)); v0 = v1; v1 = v
            }
            return arrayOf(r1, u1, v1)
        }

        /**
         * Square root of a modulo an irreducible g of degree t: GF(2^m)[x]/g has 2^(m*t) elements, so
         * squaring is a bijection and sqrt(a) = a^(2^(m*t - 1)).
         */
        fun sqrtMod(a: Poly, g: Poly, p: McElieceParameters, gf: GF): Poly {
            var r = mod(a, g, gf)
            repeat(p.m * p.t - 1) { r = mod(mul(r, r, gf), g, gf) }
            return r
        }

        /**
         * Ben-Or's test: g of degree t over GF(q), q = 2^m, is irreducible when gcd(x^(q^i) - x, g) = 1
         * for every i in 1..t/2.
         */
        fun isIrreducible(g: Poly, gf: GF): Boolean {
            val t = g.degree
            if (t < 1) return false
            val x = Poly(intArrayOf(0, 1))
            var h = mod(x, g, gf)
            for (i in 1..t / 2) {
                // h = x^(q^i) mod g: m squarings raise to the power q = 2^m
                repeat(gf.m) { h = mod(mul(h, h, gf), g, gf) }
                if (gcd(g, add(h, x), gf).degree != 0) return false
            }
            return true
        }

        private fun gcd(a: Poly, b: Poly, gf: GF): Poly {
            var r0 = a; var r1 = b
            while (r1.degree >= 0) {
                val r = mod(r0, r1, gf)
                r0 = r1; r1 = r
            }
            return r0
        }
    }
}
