package stork

import app.actions.ArenaActor
import village.VillageArena

/**
 * The village's storks: their nest on the house's roof, the stork and its partner. The actors
 * are made once, on the arena's stage, and found there by name afterwards.
 */
class Stork(private val arena: VillageArena) {
    fun getNest(): StorkNest = find("stork_nest") { StorkNest(arena) }

    fun getStorkBird(): ArenaActor = find("stork") { bird() }

    fun getPartnerBird(): ArenaActor = find("stork_partner") { bird() }

    private fun bird(): ArenaActor = ArenaActor(arena).apply {
        visible = false
        setAssetName("stork")
        setSkeletonNames(arrayOf("stork.skel"))
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : ArenaActor> find(name: String, create: () -> T): T {
        (arena.container.getChildByNameOrNull(name) as? T)?.let { return it }
        return create().also {
            it.name = name
            arena.container.addChild(it)
        }
    }
}

/**
 * The storks' nest, on the left corner of the house's roof; shown once [start]ed.
 */
class StorkNest(arena: VillageArena) : ArenaActor(arena) {
    init {
        visible = false
        setAssetName("stork_nest")
        setSkeletonNames(arrayOf("stork_nest.skel"))
    }

    /**
     * Puts the nest on the roof and shows it.
     */
    fun start() {
        val house = levelSet.getLevel(levelSet.getLevel("house"))
        worldX = house.findZones().minOf { it.min }
        worldY = ROOF_Y
        worldZ = house.z
        setVisible(true)
        if (isLoaded()) playAnimation("idle", loop = true)
    }

    private companion object {
        const val ROOF_Y = -300f
    }
}
