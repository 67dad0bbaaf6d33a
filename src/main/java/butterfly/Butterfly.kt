package butterfly

import app.Directions
import app.actions.ArenaActor
import kotlin.random.Random

/**
 * A flying insect of [layer] (a butterfly, a moth or a firefly), its skeleton chosen by [kind];
 * hidden until placed.
 */
class Butterfly(val layer: ButterflyLayer, val kind: Kind) : ArenaActor(layer.arena) {
    enum class Kind(val fileName: String) {
        BUTTERFLY("butterfly"),
        MOTH("moth"),
        FIREFLY("firefly")
    }

    /**
     * The kinds under the scene controller's name.
     */
    object FireflyKind {
        val BUTTERFLY = Kind.BUTTERFLY
        val MOTH = Kind.MOTH
        val FIREFLY = Kind.FIREFLY
    }

    init {
        name = kind.fileName
        visible = false
        setFileName(kind.fileName)
        setAtlasName(kind.fileName)
        setSkeletonNames(arrayOf(kind.fileName + ".skel"))
        setDefaultAnimation("fly")
    }

    /**
     * Places the insect at a random spot of the viewport, between the front and the meadow, a
     * little above the ground, facing a random side.
     */
    fun spawn() {
        val front = levelSet.getLevel(levelSet.getLevel("front")).z
        val meadow = levelSet.getLevel(levelSet.getLevel("meadow")).z
        direction = Directions.random()
        worldZ = front + Random.nextFloat() * (meadow - front)
        worldY = -40f - Random.nextFloat() * 100f
        worldX = getSafeViewportRange().random()
    }
}
