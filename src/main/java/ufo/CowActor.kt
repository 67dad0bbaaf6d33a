package ufo

import app.actions.Arena
import app.actions.ArenaActor
import app.actions.ScriptArenaActor
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The UFO that circles over the cow pasture: it flies an ellipse in the sky above the middle of
 * the viewport, one turn every ORBIT_SECONDS.
 */
class CowActor(arena: Arena) : ArenaActor(arena) {
    init {
        name = "ufo"
        setAssetName("ufo")
    }

    private var startY = ORBIT_Y

    /**
     * The height the orbit circles at.
     */
    fun setStartY(value: Float) {
        startY = value
    }

    fun startOrbit() {
        if (isDisposed) return
        runScript(OrbitScript())
    }

    /**
     * Makes [scene] the UFO's activity while it runs, so the cat's life calls it for no abduction.
     */
    fun holdActivity(scene: ScriptArenaActor) {
        if (getActivity() == null) setActivity(scene.id)
    }

    /**
     * Gives back the activity [scene] held and, unless it was cancelled, circles over the pasture again.
     */
    fun endScene(scene: ScriptArenaActor) {
        if (getActivity() == scene.id) setActivity(null)
        if (!scene.isCancelled) startOrbit()
    }

    private inner class OrbitScript : ScriptArenaActor("ufo_orbit") {
        private var angle = 0f
        private var centerX = 0f

        init {
            autoFinish = false
        }

        override fun doStart() {
            worldZ = ORBIT_Z
            val range = getViewportWorldXRange()
            centerX = (range.min + range.max) / 2f
            setVisible(true)
            if (isLoaded()) playAnimation("fly", loop = true)
            place()
        }

        override fun doTick(seconds: Float) {
            angle += (2 * PI).toFloat() * seconds / ORBIT_SECONDS
            if (angle > 2 * PI) angle -= (2 * PI).toFloat()
            place()
        }

        private fun place() {
            worldX = centerX + RADIUS_X * cos(angle)
            worldY = startY + RADIUS_Y * sin(angle)
            // faces the way it moves: left on the lower half of the ellipse, right on the upper
            direction = if (sin(angle) > 0f) 1 else 2
        }
    }

    companion object {
        private const val ORBIT_SECONDS = 40f
        private const val RADIUS_X = 400f
        private const val RADIUS_Y = 60f
        private const val ORBIT_Y = -900f
        private const val ORBIT_Z = 2000f
    }
}
