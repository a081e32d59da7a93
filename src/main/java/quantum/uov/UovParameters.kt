/*
 * Defines vinegar and oil counts per parameter set; n = v + o, so NistLevel1 has n = 112.
 */
package quantum.uov

data class UovParameters(val v: Int, val o: Int) {
    val n: Int get() = v + o

    companion object {
        internal val ToyPoC = UovParameters(v = 4, o = 4)
        val NistLevel1 = UovParameters(v = 68, o = 44)
        val NistLevel3 = UovParameters(v = 96, o = 64)
        val NistLevel5 = UovParameters(v = 124, o = 80)
    }
}
