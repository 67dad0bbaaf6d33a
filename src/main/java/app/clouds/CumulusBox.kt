package app.clouds

import app.landscape.LandscapeStage
import app.landscape.tasks.Landscape
import context.LandscapeContext
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureImage

/**
 * The layer of the sky holding the drifting clouds of a landscape ([getSceneParts]).
 */
class CumulusBox(private val landscapeContext: LandscapeContext) : DisplayObjectContainer() {
    private val sceneParts = SceneParts(this)
    private var controller: CloudController? = null
    private var detachPlay: (() -> Unit)? = null

    fun getLandscapeContext(): LandscapeContext = landscapeContext

    fun getSceneParts(): SceneParts = sceneParts

    fun parts(): SceneParts = sceneParts

    /**
     * Fills the box with the sky atlas's cumulus clouds ("cumulus_NN"), spread over the view of
     * [landscape], and runs their [CloudController] while the landscape plays.
     */
    fun start(landscape: Landscape) {
        val atlas = (requireStage() as LandscapeStage).textureRepo.skyAtlasTask.requireAtlas()
        sceneParts.setSize(landscape.viewWidth.toFloat(), landscape.viewHeight.toFloat())
        val regions = atlas.findRegions("cumulus")
        regions.forEachIndexed { i, region ->
            // Every other cloud drifts to the left, the nearer ones faster.
            sceneParts.addPart(ScenePart(TextureImage(region), (if (i % 2 == 0) 5f else -5f) * (i + 1)).apply {
                x = sceneParts.getWidth() * i / regions.size
                y = -sceneParts.getHeight() / 4
            })
        }
        val controller = CloudController(this).also { controller = it }
        val onPlay = { _: Any? ->
            sceneParts.setPlay(landscape.isPlay)
            controller.setActive(landscape.isPlay)
        }
        landscape.onPlayChange.add(onPlay)
        detachPlay = { landscape.onPlayChange.remove(onPlay) }
        onPlay(null)
    }

    override fun doDispose() {
        detachPlay?.invoke()
        detachPlay = null
        controller?.dispose()
        super.doDispose()
    }
}
