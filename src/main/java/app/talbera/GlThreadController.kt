/*
 * Runs code on a GLSurfaceView's GL thread by wrapping it and handing it to queueEvent. If neither
 * the controller nor its thread reports alive when the wrapped code runs, the code is logged and
 * stored in a list instead. onThreadSet replays that list once a thread is set. An exception from
 * the wrapped code marks the controller done and is then rethrown.
 */
package app.talbera

import android.opengl.GLSurfaceView
import concurrent.MpRunnable
import rs.core.severe
import rs.core.thread.ThreadController

class GlThreadController(private val glView: GLSurfaceView) : ThreadController() {
    override fun postRunnable(r: MpRunnable) {
        var tmpThis = this
        val task = fun() {
            if (tmpThis.isAlive() || tmpThis.thread().isAlive()) {
                try {
                    r.run()
                } catch (e: Exception) {
                    tmpThis.setDone(true)
                    throw e
                }
            } else {
                severe("ThreadController thread is not alive. Skipped queued code execution.")
                tmpThis.queue.add({ r.run() })
            }
        }
        glView.queueEvent { task() }
    }

    override fun runOnGlThread(lambda: () -> Unit) {
        var tmpThis = this
        val task = fun() {
            if (tmpThis.isAlive() || tmpThis.thread().isAlive()) {
                try {
                    lambda()
                } catch (e: Exception) {
                    tmpThis.setDone(true)
                    throw e
                }
            } else {
                severe("ThreadController thread is not alive. Skipped queued code execution.")
                tmpThis.queue.add(lambda)
            }
        }
        glView.queueEvent { task() }
    }

    /**
     * Holds the deferred code in arrival order until onThreadSet replays it.
     */
    private val queue = ArrayList<() -> Unit>()

    override fun onThreadSet(thread: Thread) {
        super.onThreadSet(thread)
        // Run the code that was kept while no live thread was set
        val toSend = queue.toTypedArray()
        queue.clear()
        for (q in toSend) q()
    }

}
