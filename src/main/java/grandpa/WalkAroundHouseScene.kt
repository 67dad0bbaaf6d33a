/*
 * Grandpa circles the house in a fixed pattern with no inertia. onInitialize sets walk speed 10,
 * places him at world position 34 and faces direction 1. Each idle think queues two half-circuits,
 * each a turn, a lock and four walk transitions through 0, 45 and 90 degrees out and back, with
 * the second using the non-"from" animations. Activation restores the default skin.
 */
package grandpa

import spine.actor.SpineActor
import behaviors.Lock
import behaviors.TurnAround
import game.skate.WalkAnimations

class WalkAroundHouseScene: GrandpaActor2("grandpa_walk_around_house") {
	init {
		// Set at construction, so it is already in effect before onInitialize sets the walk speed.
		speedController.setInertiaMode(SpineActor.InertiaMode.NO_INERTIA)
		isAutoWalk = true
	}

	override fun onInitialize() {
		arenaActor.setWalkSpeed(10f)
		setWorldPosition(34)

		addCommand(WalkAnimations.Face(1))
	}

	override fun onThinkIdle() {
		addCommand(TurnAround(45))
		addCommand(Lock().also { it.setLocked(true) })
		addCommand(WalkAnimations.Walk("walk/0_to_from_45", "all"))
		addCommand(WalkAnimations.Walk("walk/from_45_to_from_90", "all", true))
		addCommand(WalkAnimations.Walk("walk/from_90_to_from_45", "all"))
		addCommand(WalkAnimations.Walk("walk/from_45_to_0", "all"))
		addCommand(TurnAround(11))
		addCommand(Lock().also { it.setLocked(true) })
		addCommand(WalkAnimations.Walk("walk/0_to_45", "all"))
		addCommand(WalkAnimations.Walk("walk/45_to_90", "all", true))
		addCommand(WalkAnimations.Walk("walk/90_to_45", "all"))
		addCommand(WalkAnimations.Walk("walk/45_to_0", "all"))
	}

	companion object {
	}

	override fun onActivate() {
		super.onActivate()
		restoreDefaultSkin()
	}
}
