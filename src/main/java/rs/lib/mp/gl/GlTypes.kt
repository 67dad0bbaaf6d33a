/*
 * Gives short names to the GLES20 float and short type constants.
 */
package rs.lib.mp.gl

import android.opengl.GLES20

object GlTypes {
    const val floatType = GLES20.GL_FLOAT
    const val shortType = GLES20.GL_SHORT
}
