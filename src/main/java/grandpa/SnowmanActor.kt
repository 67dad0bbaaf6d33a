package grandpa

import app.actions.Arena
import app.actions.ArenaActor
import village.VillageArena

/**
 * The snowman grandpa builds in winter (H13): hidden until built; [isBeingBuilt] while grandpa
 * builds it.
 */
class SnowmanActor(arena: Arena) : ArenaActor(arena) {
    private var beingBuilt = false
    private var loadStarted = false

    init {
        name = "snowman"
        setAtlasFolder("grandpa")
        setSkeletonFolder("grandpa")
        setSkeletonFiles(arrayOf("snowman.skel"))
        setDefaultAnimation("part_3")
        setScale(0.78124994f)
        isVisible = false
    }

    fun isBeingBuilt(): Boolean = beingBuilt

    fun setBeingBuilt(value: Boolean) {
        beingBuilt = value
    }

    /**
     * Loads the snowman and adds it to the arena's layer (once).
     */
    fun load() {
        if (loadStarted) return
        loadStarted = true
        addToScene()
        startLoad()
    }

    override fun addToScene() {
        getArena().getLayer().addChild(this)
    }
}

/**
 * The village's characters the scenes use besides the humans and animals.
 */
class VillageCharacters(private val arena: VillageArena) {
    fun getSnowman(): SnowmanActor =
        snowmen[arena]?.get() ?: SnowmanActor(arena).also { snowmen[arena] = java.lang.ref.WeakReference(it) }

    companion object {
        private val snowmen = java.util.WeakHashMap<VillageArena, java.lang.ref.WeakReference<SnowmanActor>>()
    }
}
