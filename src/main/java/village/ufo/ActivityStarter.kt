package village.ufo

import app.actions.ArenaActor
import village.VillageArena

/**
 * Run by the animal: makes the UFO scene ([createActivity]), starts the UFO's part on the UFO and
 * plays the animal's part itself.
 */
abstract class ActivityStarter(id: String) : UfoScript(id) {
    private var activity: UfoActivityBase? = null

    /**
     * The UFO of the arena.
     */
    fun getArena(): Ufo = (getArenaActor().getArena() as VillageArena).ufo

    fun getActor(): ArenaActor = getArenaActor()

    abstract fun createActivity(): UfoActivityBase

    override fun doStart() {
        val scene = createActivity()
        activity = scene
        scene.prepareStart()
        val ufo = getArena()
        ufo.runScript(UfoScript(id) { scene.beginAbduction(it) })
        scene.beginEnding(this)
    }

    override fun doFinish() {
        activity?.resetSpeed()
        val ufo = getArena()
        ufo.setGoingActivity(null)
    }
}
