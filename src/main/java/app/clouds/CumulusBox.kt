package app.clouds

import context.LandscapeContext
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The layer of the sky holding the drifting clouds of a landscape ([getSceneParts]).
 */
class CumulusBox(private val landscapeContext: LandscapeContext) : DisplayObjectContainer() {
    private val sceneParts = SceneParts(this)

    fun getLandscapeContext(): LandscapeContext = landscapeContext

    fun getSceneParts(): SceneParts = sceneParts

    fun parts(): SceneParts = sceneParts
}
