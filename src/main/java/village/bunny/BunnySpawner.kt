/*
 * Spawns bunnies while the season is neither "winter" nor "naked" and the build is not in test or
 * preview mode. On attach it places a random initial group and starts a millisecond cooldown that
 * tickCooldown counts down on each renderer tick. When the cooldown expires it restarts it and,
 * unless the environment is hostile, loads a new bunny asynchronously and starts it on an edge
 * level. Detaching removes the tick listener.
 */
package village.bunny

import platform.BuildFlags
import app.Directions
import app.landscape.tasks.AbstractLandscapeTask
import app.actions.Arena
import spine.actor.SpineActor
import app.scene.VillageLandscape
import villagemap.Level
import villagemap.VillageLevelMap
import kotlin.random.Random

class BunnySpawner : AbstractLandscapeTask() {
    private var spawnCooldown: Long = 0L


    override fun doDetach() {
        val renderer = getStage().renderer
        val onTick = renderer.ticker.onTick
        onTick.remove(::tickCooldown)
    }

    private fun isSeasonOpen(): Boolean {
        return getSeason() != "winter" && getSeason() != "naked"
    }

    private fun resetSpawnCooldown() {
        // Random delay in ms, longer for a low spawn rate, shorter for a fast time scale
        spawnCooldown = (Random.nextFloat() * 0.2f / getSpawnRate() * 60000L / BuildFlags.getTimeScale()).toLong()
    }

    private fun tickCooldown(dt: Long) {
        // A zero cooldown means stopped; if attach never reset it because of mode or season, ticks
        // do nothing.
        if (spawnCooldown == 0L) return
        spawnCooldown -= getStage().renderer.ticker.deltaMs
        if (spawnCooldown <= 0L) {
            spawnCooldown = 0L
            resetSpawnCooldown()
            if (canSpawn()) {
                val bunny = Bunny(this)
                bunny.loadAsyncInternal {
                    spawnBunny(bunny, this, it)
                }

            }
        }
    }

    fun canSpawn(): Boolean {
        return !info.environment.isHostile()
    }

    fun getVillage(): Arena {
        return (landscape as VillageLandscape).getArena()
    }

    fun getSpawnRate(): Float {
        return if (info.isEaster()) 0.5f else 0.01f
    }

    fun getLevelMap(): VillageLevelMap {
        return getVillage().getMap() as VillageLevelMap
    }

    override fun doAttach() {
        if (!BuildFlags.isTestMode && !BuildFlags.isPreviewMode && isSeasonOpen()) {
            resetSpawnCooldown()
            if (canSpawn()) {
                // Up to 101 tries, each continuing only while a roll stays within the spawn rate,
                // so at 0.01 usually none spawn and at 0.5 about one does.
                for (i in 0 .. 100) {
                    val rnd = Random
                    if (rnd.nextFloat() > getSpawnRate()) break
                    val bunny = Bunny(this)
                    bunny.setLevelId((getLevelMap().getLevels().random(rnd) as Level).getId())
                    bunny.placeRandomly()
                    bunny.startScript(BunnySession())
                }
            }
        }

        val renderer = getStage().renderer
        val onTick = renderer.ticker.onTick
        onTick.add(::tickCooldown)
    }


    companion object {
        private fun spawnBunny(
            bunny: Bunny,
            spawner: BunnySpawner,
            it: SpineActor
        ) {
            bunny.direction = Directions.random()
            bunny.setLevelId((spawner.getLevelMap().getEdgeLevels().random(Random) as Level).getId())
            bunny.placeAtStart()
            bunny.runScript(BunnySession())
        }
    }
}
