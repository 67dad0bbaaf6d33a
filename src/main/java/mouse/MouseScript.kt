package mouse

import app.Directions
import app.actions.ArenaActor
import app.actions.ScriptArenaActor
import app.tasks.CallbackTask
import app.tasks.DelayAction
import geom.Vector2
import kotlin.random.Random
import motion.SpeedTask

/**
 * A mouse comes out of its [home] (world x, depth as y), runs a little way, sniffs about, runs
 * back home and is gone (it leaves the stage when the script ends).
 */
class MouseScript(private val home: Vector2) : ScriptArenaActor("mouse") {
    override fun doStart() {
        val mouse = getArenaActor()
        // The mouse is made for its visit: its skeleton loads first.
        add(mouse.createScript())
        add(CallbackTask { comeOut(mouse) })
    }

    private fun comeOut(mouse: ArenaActor) {
        mouse.worldX = home.x
        mouse.worldY = 0f
        mouse.worldZ = home.y
        mouse.direction = Directions.random()
        mouse.setVisible(true)
        val way = 80f + Random.nextFloat() * 170f
        loop("run")
        add(SpeedTask(SPEED, way))
        add(CallbackTask { loop("sniff") })
        add(DelayAction(Random.nextLong(1000L, 3001L)))
        add(CallbackTask {
            mouse.direction = Directions.opposite(mouse.direction)
            loop("run")
        })
        add(SpeedTask(SPEED, way))
    }

    private fun loop(name: String) {
        val mouse = getArenaActor()
        if (mouse.isLoaded()) mouse.playAnimation(name, loop = true)
    }

    override fun doFinish() {
        getArenaActor().dispose()
    }

    private companion object {
        const val SPEED = 120f
    }
}
