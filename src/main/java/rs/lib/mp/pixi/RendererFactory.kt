/*
 * Wraps a Renderer in the RenderEngineImpl implementation of RenderEngine.
 */
package rs.lib.mp.pixi

import render.RenderEngine
import renderimpl.RenderEngineImpl

object RendererFactory {

    fun createRenderer(renderer: Renderer): RenderEngine {
        return RenderEngineImpl(renderer)
    }
}
