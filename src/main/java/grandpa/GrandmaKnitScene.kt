/*
 * Grandma sits on a bench and knits until a loop count runs out. onInitialize stops her actions,
 * plays the bench start animations unless suspended flag 1 is set, and starts a KnitInteraction on
 * the arena knit basket. While that interaction has not reached FINISH, each idle think selects
 * the required item and hands control to it. Otherwise it plays one knitting loop and counts it.
 * Once the count passes maxKnits, queueEnding plays an end animation and walks her to a pinned
 * default scene, sits and finishes.
 */
package grandpa

import app.actions.ArenaTarget
import behaviors.Sit
import characters.CharacterId
import characters.DefaultScene
import village.grandma.GrandmaBase
import humans.GoToTarget
import interactions.KnitInteraction
import rng.Dice
import seats.BenchSeats

class GrandmaKnitScene: GrandmaBase("grandma_knit") {
	private var knitCount: Int = 0

	/**
	 * Decided once per scene instance, so every ending of this instance uses the same variant.
	 */
	private var fatalityMode = Dice.roll() < 0.5

	private fun getKnitContext() = arena.knitBasket

	/**
	 * Assigned in onInitialize; onThinkIdle reads it, so it must run after initialization.
	 */
	lateinit private var knitInteraction: KnitInteraction
	private var maxKnits = 10

	override fun usesBaseAnim(baseAnim: String) = false

	override fun onThinkIdle() {
		if(knitInteraction.stage != KnitInteraction.Stage.FINISH) {
			val i = knitInteraction.requiredItem
			if(!getKnitContext().hasItem(i)) {
				getKnitContext().selectItem(i)
			}
			// Throws whenever grandma is not holding the required item at this point.
			if(getGrandma().heldItem != i) {
				throw IllegalStateException("Check failed.")
			}
			// Returning here skips the knitting loop, so no count is added while the interaction
			// is active.
			if(getKnitContext().selectedItem == i) {
				setInteractionTarget(knitInteraction)
				return
			}
		}
		playAnimation("bench/knitting/default")
		knitCount += 1
		// With maxKnits 10 the ending is first queued on the eleventh loop, when knitCount reaches
		// 11.
		if(knitCount > maxKnits) {
			queueEnding()
		}
	}

	override fun onInitialize() {
		getGrandma().stopActions()
		interaction = 1
		// A resumed scene skips the bench start animations.
		if(!isSuspendedFlag(1)) {
			playAnimation("bench/start")
			playAnimation("bench/knitting/start")
		}
		knitInteraction = KnitInteraction(getGrandma(), getKnitContext())

		getGrandma().startInteraction(knitInteraction)
	}

	private fun queueEnding() {
		val name = if(fatalityMode) "bench/knitting/fatality" else "bench/knitting/end"
		playAnimation(name)
		playAnimation("bench/end")
		val m = DefaultScene()
		m.isPinned = true
		addActionWithCallback(GoToTarget(m))
		addCommand(Sit())
		addCommand(app.actions.FinishAction())
	}

	companion object {
	}

	/**
	 * Pinned arena target at grandma's bench seat x, node 34, z offset 65, whose default node is a
	 * new knit scene.
	 */
	class KnitBenchItem : ArenaTarget() {
		init {
			nodeId = 34
			targetX = BenchSeats.seatPositions.getValue(CharacterId.GRANDMA)
			zOffset = 65f
			isPinned = true
		}

		override fun createDefaultNode() = GrandmaKnitScene()
	}
}
