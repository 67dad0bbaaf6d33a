/*
 * Builds a live wallpaper on a GLSurfaceView. Each engine creates a view whose surface holder is
 * the engine's own, so GL draws onto the wallpaper surface. Subclasses configure the view after
 * onCreate, setting the context version, preserve-on-pause and the renderer. Visibility changes
 * then pause or resume the view and call onShown or onHidden.
 */
package app.talbera

import android.content.Context
import android.opengl.GLSurfaceView
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder

abstract class TalbeRaService : WallpaperService() {
    abstract inner class TalbeRaEngine : WallpaperService.Engine() {
        inner class WallpaperGlSurfaceView(context: Context) : ContextGlSurfaceView(context) {
            /**
             * Overriding getHolder points GLSurfaceView at the wallpaper's surface instead of a
             * surface of its own.
             */
            override fun getHolder(): SurfaceHolder {
                return this@TalbeRaEngine.getSurfaceHolder()
            }

            fun detachView() {
                // Exposes the protected onDetachedFromWindow so that onDestroy can tear the view
                // down.
                super.onDetachedFromWindow()
            }
        }

        /**
         * Assigned in onCreate; the setters below throw if they are called before it.
         */
        lateinit var glSurfaceView: WallpaperGlSurfaceView

        private var rendererSet = false

        protected open fun onShown() {
        }

        protected open fun onHidden() {
        }

        /**
         * Call to set OpenGL context to preserve during pause
         */
        protected fun setPreserveContext(preserve: Boolean) {
            glSurfaceView.setPreserveEGLContextOnPause(preserve)
        }

        /**
         * Call to set OpenGL context version.
         */
        protected fun setContextVersion(version: Int) {
            glSurfaceView.setEGLContextClientVersion(version)
        }

        /**
         * Use this rather than glSurfaceView.setRenderer directly, or rendererSet stays false and
         * visibility changes are never forwarded.
         */
        protected fun setRenderer2(renderer: GLSurfaceView.Renderer) {
            glSurfaceView.setRenderer(renderer)
            rendererSet = true
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            glSurfaceView = WallpaperGlSurfaceView(this@TalbeRaService)
        }

        override fun onDestroy() {
            super.onDestroy()
            glSurfaceView.detachView()
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            // GLSurfaceView's onPause and onResume expect a renderer, so visibility changes are
            // ignored until setRenderer2 has run.
            if (rendererSet) {
                if (visible) {
                    glSurfaceView.onResume()
                    onShown()
                } else {
                    glSurfaceView.onPause()
                    onHidden()
                }
            }
        }

    }
}
