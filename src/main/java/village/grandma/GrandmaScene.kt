package village.grandma

import app.farm.GrandmaWanderState
import app.scene.SceneActor
import app.spot.Spot
import grandpa.GrandpaActor
import app.village.moroz.GiftContainer
import java.util.WeakHashMap
import village.VillageArena
import village.arena.ArenaState

/**
 * The parts of the village [arena] the grandma scripts deal with: the gifts, the milk bowl by the
 * house and the actors she meets.
 */
class GrandmaScene private constructor(val arena: VillageArena) {
    /**
     * The gifts lying in the village.
     */
    val giftState: GiftContainer
        get() = arena.dustLayer

    /**
     * The milk bowl's state: out or in, and its milk.
     */
    val bowlState: ArenaState
        get() = ArenaState.of(arena)

    /**
     * The milk bowl, used by one script at a time.
     */
    val bowl = SceneActor(bowlState, app.actions.ActivityFlags.of(arena))

    /**
     * The farm work grandma may do on her walk.
     */
    val wanderState = GrandmaWanderState(arena)

    /**
     * The spot of grandma's activity by the house: the tree.
     */
    val milkBowlState = Spot(Spot.Type.TREE)

    val grandpaActor: GrandpaActor
        get() = arena.grandpa

    /**
     * Grandpa, when he paints as the artist.
     */
    val artist: GrandpaActor
        get() = arena.grandpa

    /**
     * The levels the actors are on: arenaContext[actor] is the actor's.
     */
    val arenaContext = ArenaLevels()

    class ArenaLevels {
        operator fun get(actor: yo.lib.mp.gl.landscape.actor.LandscapeActor): app.actions.Level.LevelId =
            (actor as app.actions.ArenaActor).getLevelId()
    }

    /**
     * The milk bowl as drawn by the house.
     */
    val bowlActor = BowlActor(arena)

    /**
     * The milk bowl by the house, drawn with the house's animations.
     */
    class BowlActor(private val arena: VillageArena) {
        /**
         * The world x of the bowl: by the yard gate.
         */
        fun getWorldX(): Float = arena.getYard().getGate().getX() + ArenaState.bowlOffsetX

        /**
         * Plays [name] once on the bowl at [speed].
         */
        fun play(name: String, speed: Float) {
            arena.animationState.setAnimation(name, speed, false)
        }

        fun playIdle(name: String, speed: Float, loop: Boolean) {
            arena.animationState.setAnimation(name, speed, loop)
        }
    }

    companion object {
        private val scenes = WeakHashMap<VillageArena, GrandmaScene>()

        fun of(arena: VillageArena): GrandmaScene {
            // A scene holds its arena, so the weak key never clears: disposed arenas are dropped here.
            scenes.keys.removeAll { it.isDisposed }
            return scenes.getOrPut(arena) { GrandmaScene(arena) }
        }
    }
}
