package rs.lib.mp.pixi

/**
 * Affine 2x3 matrices [a, b, tx, c, d, ty] and 4x4 matrices, row-major.
 */
object MatrixUtils {
    fun createMatrix(): FloatArray = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f)

    fun create(): FloatArray = createMatrix()

    /**
     * Resets the affine matrix to identity.
     */
    fun identity(m: FloatArray) {
        m[0] = 1f; m[1] = 0f; m[2] = 0f
        m[3] = 0f; m[4] = 1f; m[5] = 0f
    }

    /**
     * Appends a translation: points are moved by (dx, dy) after what the matrix already does.
     */
    fun translate(m: FloatArray, dx: Float, dy: Float) {
        m[2] += dx
        m[5] += dy
    }

    /**
     * Appends a scale about the origin, after what the matrix already does.
     */
    fun scale(m: FloatArray, sx: Float, sy: Float) {
        m[0] *= sx; m[1] *= sx; m[2] *= sx
        m[3] *= sy; m[4] *= sy; m[5] *= sy
    }

    /**
     * out = m1 * m2, affine.
     */
    fun multiplyAffine(m1: FloatArray, m2: FloatArray, out: FloatArray) {
        val a = m1[0] * m2[0] + m1[1] * m2[3]
        val b = m1[0] * m2[1] + m1[1] * m2[4]
        val tx = m1[0] * m2[2] + m1[1] * m2[5] + m1[2]
        val c = m1[3] * m2[0] + m1[4] * m2[3]
        val d = m1[3] * m2[1] + m1[4] * m2[4]
        val ty = m1[3] * m2[2] + m1[4] * m2[5] + m1[5]
        out[0] = a
        out[1] = b
        out[2] = tx
        out[3] = c
        out[4] = d
        out[5] = ty
    }

    /**
     * Writes the affine matrix as a 4x4 one into out.
     */
    fun copy(affine: FloatArray, out: FloatArray) {
        out.fill(0f)
        out[0] = affine[0]
        out[1] = affine[1]
        out[3] = affine[2]
        out[4] = affine[3]
        out[5] = affine[4]
        out[7] = affine[5]
        out[10] = 1f
        out[15] = 1f
    }

    fun transpose(out: FloatArray, outOffset: Int, m: FloatArray, offset: Int) {
        for (i in 0 until 4) {
            for (j in 0 until 4) {
                out[outOffset + j * 4 + i] = m[offset + i * 4 + j]
            }
        }
    }

    /**
     * out = lhs * rhs, 4x4; out may be one of the operands.
     */
    fun multiply(out: FloatArray, lhs: FloatArray, rhs: FloatArray) {
        val r = FloatArray(16)
        for (i in 0 until 4) {
            for (j in 0 until 4) {
                var sum = 0f
                for (k in 0 until 4) sum += lhs[i * 4 + k] * rhs[k * 4 + j]
                r[i * 4 + j] = sum
            }
        }
        r.copyInto(out)
    }
}
