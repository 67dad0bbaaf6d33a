// Stand-in for the GL surface and device: Robolectric has no GL context, so under Robolectric this
// shadow replaces GLSurfaceView's EGL render thread with a plain thread that calls the renderer's
// surface-created, surface-changed and draw-frame callbacks (with no GL10) and runs queued events.
// The GL calls the renderer makes draw nothing.
package gl;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    /** About 60 frames a second while rendering continuously. */
    public static final long FRAME_MS = 16;

    @RealObject
    private GLSurfaceView realView;

    private GLSurfaceView.Renderer renderer;
    private HandlerThread thread;
    private Handler handler;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean paused;
    private boolean surfaceCreated;
    private int width;
    private int height;
    private int frames;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        thread = new HandlerThread("GLThread");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(this::frame);
    }

    /**
     * An empty body here, unlike the real GLSurfaceView, which records the version for the EGL
     * context it creates and throws if setRenderer was already called.
     */
    @Implementation
    protected void setEGLContextClientVersion(int version) {
    }

    @Implementation
    protected void setPreserveEGLContextOnPause(boolean preserve) {
    }

    /**
     * No range check here, unlike the real class, which throws IllegalArgumentException for a mode
     * other than the two constants.
     */
    @Implementation
    protected void setRenderMode(int mode) {
        renderMode = mode;
        requestRender();
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        if (handler == null) throw new IllegalStateException("setRenderer has not been called");
        handler.post(r);
    }

    @Implementation
    protected void requestRender() {
        if (handler != null && renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY) handler.post(this::drawOnce);
    }

    @Implementation
    protected void onPause() {
        paused = true;
    }

    @Implementation
    protected void onResume() {
        if (!paused) return;
        paused = false;
        if (handler != null) handler.post(this::frame);
    }

    @Implementation
    protected void onDetachedFromWindow() {
        if (thread != null) thread.quitSafely();
        thread = null;
        handler = null;
    }

    /** Frames drawn so far. */
    public int getFrameCount() {
        return frames;
    }

    public Handler getHandler() {
        return handler;
    }

    private void frame() {
        if (paused || handler == null) return;
        drawOnce();
        if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY && handler != null) {
            handler.postAtTime(this::frame, SystemClock.uptimeMillis() + FRAME_MS);
        }
    }

    private void drawOnce() {
        if (paused || renderer == null) return;
        int w = realView.getWidth();
        int h = realView.getHeight();
        if (w <= 0 || h <= 0) {
            android.util.DisplayMetrics m = realView.getResources().getDisplayMetrics();
            w = m.widthPixels;
            h = m.heightPixels;
        }
        if (!surfaceCreated) {
            surfaceCreated = true;
            // The renderer gets null for the GL10 and EGLConfig, unlike the real class, which
            // passes live objects.
            renderer.onSurfaceCreated(null, null);
        }
        if (w != width || h != height) {
            width = w;
            height = h;
            renderer.onSurfaceChanged(null, w, h);
        }
        renderer.onDrawFrame(null);
        frames++;
    }
}
