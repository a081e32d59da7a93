package quantum.mceliece

/**
 * Bit matrix operations over GF(2).
 *
 * Matrices hold one bit per byte.
 * This provides:
 * - Matrix multiplication
 * - Gaussian elimination for systematization (H -> [I | T])
 */
object BitMatrix {

    /**
     * Bring a copy of H to systematic form [I | T] by Gauss-Jordan elimination
     * with row swaps.
     *
     * @param H rows x cols bit matrix, one bit per byte
     * @return the left rows x rows block of the original H and the right block T
     *         of the reduced matrix, or null if elimination fails
     */
    fun systematize(H: Array<ByteArray>): SystematizeResult? {
        val n = H.size
        // Rows are assumed equal in length, with at least as many columns as rows. An empty H
        // throws here.
        val nk = H[0].size

        // Work on a copy
        val A = Array(n) { H[it].copyOf() }

        // Gaussian elimination: make left block = identity
        for (col in 0 until n) {
            // Find pivot in column 'col' starting from row 'col'
            var pivot = -1
            for (r in col until n) {
                if (A[r][col].toInt() != 0) {
                    pivot = r
                    break
                }
            }
            // No column swaps are tried, so a singular left block ends the whole attempt.
            if (pivot == -1) return null  // Singular

            // Swap rows
            if (pivot != col) {
                val tmp = A[col]; A[col] = A[pivot]; A[pivot] = tmp
            }

            // Eliminate all other rows in column 'col'
            for (r in 0 until n) {
                if (r != col && A[r][col].toInt() == 1) {
                    // Columns before col are already zero in the pivot row, so the XOR can start
                    // at col.
                    for (c in col until nk) {
                        A[r][c] = (A[r][c].toInt() xor A[col][c].toInt()).toByte()
                    }
                }
            }
        }

        // Left block is taken from the original H, T from the reduced matrix
        val hLeft = Array(n) { i -> ByteArray(n) { j -> H[i][j] } }
        val tSys = Array(n) { i -> ByteArray(nk - n) { j -> A[i][n + j] } }
        return SystematizeResult(hLeft, tSys)
    }

    /**
     * Multiply bit-matrix by bit-vector: result = M * v
     * M is (rows x cols), one bit per byte
     * v is (cols) entries, one bit per byte
     */
    fun multiply(matrix: Array<ByteArray>, vector: ByteArray): ByteArray {
        val rows = matrix.size
        val cols = matrix[0].size
        val result = ByteArray(rows)
        for (r in 0 until rows) {
            var sum = 0
            val row = matrix[r]
            for (c in 0 until cols) {
                // Entries must be 0 or 1; AND then XOR keeps the parity of matching ones.
                sum = sum xor (row[c].toInt() and vector[c].toInt())
            }
            result[r] = sum.toByte()
        }
        return result
    }

    class SystematizeResult(
        val hLeft: Array<ByteArray>,   // rows x rows
        val tSys: Array<ByteArray>     // rows x (cols - rows)
    )
}
