/*
 * Attaching puts the plants container into the view and, on the first attach only, starts loading
 * the atlas. When the load succeeds, the plants are laid out once and tinted for the current
 * light. Visibility is worked out again from the enabled flag and the season filter whenever
 * either may change, and light changes retint the same container. Detaching only takes the
 * container out, so the plants and the finished load survive a later reattach; disposing stops a
 * load that has not finished.
 */
package season.book

import app.landscape.tasks.AbstractLandscapeTask
import context.LandscapeDelta
import kotlin.random.Random
import rs.core.task.Task
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureImage

/**
 * Plants along the bottom of the view, from the atlas at [texturePath]: one slot each [spacing]
 * pixels across the picture, planted with the chance [density], at a random depth from the min to
 * the max distance (nearer plants are larger). A filter may limit the seasons it shows in.
 */
class Foreground(name: String) : AbstractLandscapeTask(name) {
    @JvmField
    var texturePath: String? = null

    private var density = 1f
    private var spacing = 50f
    private var minDistance = 100f
    private var maxDistance = 500f
    private var filter: ((season: String) -> Boolean)? = null
    private var loadTask: TextureAtlasLoadTask? = null
    private val plants = DisplayObjectContainer()

    init {
        plants.name = "foreground"
    }

    fun setDensity(value: Float) {
        density = value
    }

    fun setSpacing(value: Float) {
        spacing = value
    }

    fun setMinDistance(value: Float) {
        minDistance = value
    }

    fun setMaxDistance(value: Float) {
        maxDistance = value
    }

    fun setFilter(value: ((season: String) -> Boolean)?) {
        filter = value
    }

    override fun doAttach() {
        displayObject = plants
        landscape.view.viewPart.getContainer().addChild(plants)
        updateVisibility()
        // A load already begun or finished is not started again, so a reattach keeps the plants
        // planted before.
        if (loadTask != null) return
        val path = texturePath ?: return
        val task = TextureAtlasLoadTask(landscape.getRenderer(), path, 2)
        loadTask = task
        task.setOnFinishCallbackFun {
            // A missing atlas leaves the foreground empty.
            val atlas = task.atlas
            // The isDisposed check keeps a load that ends after dispose from adding plants to a
            // disposed container.
            if (task.isSuccess() && atlas != null && !isDisposed) plant(atlas)
        }
        task.start()
    }

    override fun doDetach() {
        plants.parent?.removeChild(plants)
    }

    override fun doEnabledChange(value: Boolean) {
        updateVisibility()
    }

    override fun onDelta(delta: LandscapeDelta) {
        if (delta.seasonChanged) updateVisibility()
        if (delta.hasLightChange()) setColorTransformOf(plants, getWorldTransform())
    }

    private fun updateVisibility() {
        val f = filter
        plants.setVisible(isEnabled() && (f == null || f(getContext().season)))
    }

    private fun plant(atlas: TextureAtlas) {
        val regions = atlas.findRegions("")
        if (regions.isEmpty()) return
        val width = landscape.view.getPixelWidth().toFloat()
        val bottom = landscape.view.getPixelHeight().toFloat()
        var x = 0f
        while (x < width) {
            // A density of 1 or more plants every slot, and 0 or less plants none.
            if (Random.nextFloat() < density) {
                val z = minDistance + (maxDistance - minDistance) * Random.nextFloat()
                val image = TextureImage(regions[Random.nextInt(regions.size)])
                image.x = x
                image.y = bottom
                // Scale is minDistance over depth: with 100 and 500, a depth of 300 gives 0.33,
                // and the nearest plant gets 1.
                image.scale = minDistance / z
                plants.addChild(image)
            }
            // Slots start at x 0: a view 1000 pixels wide with spacing 50 has slots at 0, 50 …
            // 950, 20 in all.
            x += spacing
        }
        setColorTransformOf(plants, getWorldTransform())
    }

    override fun doDispose() {
        loadTask?.let { if (!it.isFinished) it.cancel() }
        plants.dispose()
    }
}
