/*
 * Builds a bird actor for the village arena from a species id, taking its spine texture, skin and
 * flap speed from a fixed table. randomizeSpawn picks a random direction and world coordinates.
 * respawn does the same, then moves x offscreen on the side that direction gives.
 */
package village.bird

import app.actions.ArenaActor
import core.Directions
import core.RandomRange

open class Bird(part: BirdSpawner, id: String): ArenaActor(part.getVillage()) {
    private val baseScale = defaultScale
    private var flapSpeed = 0

    init {
        // Each entry maps an id to (texture, skin), so "magpie" gives texture "crow", skin
        // "magpie" and skeleton "crow.skel". getValue throws for an id that is not in the table.
        val (textureId: String, modelId: String) = speciesMap.getValue(id)
        // The check is on the texture, not the id, so magpies also get 5.
        flapSpeed = if (textureId == "crow") 5 else 2
        setSkinName(modelId)
        setName(id)
        setInteractive(false)
        setSpinePath(textureId)
        setAtlasPath(getSpinePath())
        setSkeletonNames(arrayOf("$textureId.skel"))
        setScale(0.1f)
    }

    override fun onShow() {
        setVisible(true)
    }

    fun getFlapSpeed(): Int {
        return flapSpeed
    }

    open fun getBaseScaleRange(): RandomRange {
        return baseScale
    }

    fun randomizeSpawn() {
        setDirection(Directions.randomDirection())
        setWorldY(BirdFlySession.getMinTarget().next())
        setWorldZ(BirdFlySession.getMaxTarget().next())
        setWorldX(getSafeViewportRange().next())
    }

    fun respawn() {
        randomizeSpawn()
        // A new bird's x is 0, never NaN, so it starts offscreen, on the side given by its direction.
        setWorldX(this.getOffscreenX(Directions.getSide(getDirection())))
    }


    companion object {
        private val speciesMap: Map<String, Pair<String, String>> = mapOf(
            Pair("crow", Pair("crow", "crow")),
            Pair("magpie", Pair("crow", "magpie")),
            Pair("pigeon", Pair("pigeon", "pigeon")),
            Pair("sparrow", Pair("sparrow", "sparrow")),
            Pair("bullfinch", Pair("sparrow", "bullfinch")),
            Pair("nuthatch", Pair("sparrow", "nuthatch")),
            Pair("tit", Pair("sparrow", "tit"))
        )

        private val defaultScale = RandomRange(0.4f)
    }
}
