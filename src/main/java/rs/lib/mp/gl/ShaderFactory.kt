package rs.lib.mp.gl

import asset.AssetPath
import rs.lib.mp.pixi.Renderer

object ShaderFactory {
    /**
     * The shader at the asset path, read once per renderer.
     */
    fun loadShader(manager: ShaderManager, renderer: Renderer, path: String): Shader =
        manager.get(path) { AssetPath(path).readText() }
}
