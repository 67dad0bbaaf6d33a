/*
 * Abstract GLSurfaceView base that only passes the context through.
 */
package app.talbera

import android.content.Context
import android.opengl.GLSurfaceView

abstract class ContextGlSurfaceView(context: Context) : GLSurfaceView(context) {
}
