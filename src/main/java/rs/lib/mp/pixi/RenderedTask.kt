/*
 * Composite task that holds a renderer, an optional SpriteTree stage and a ready flag. Disposal
 * disposes and clears the stage before the base task disposes.
 */
package rs.lib.mp.pixi

import rs.core.task.CompositeTask

abstract class RenderedTask(protected val renderer: Renderer) : CompositeTask() {
    @JvmField
    var stage: SpriteTree? = null
    private var ready = false

    fun isReady(): Boolean = ready

    fun getStage(): SpriteTree = checkNotNull(stage)

    fun setReady(v: Boolean) {
        ready = v
    }

    override fun doDispose() {
        stage?.dispose()
        stage = null
        super.doDispose()
    }
}
