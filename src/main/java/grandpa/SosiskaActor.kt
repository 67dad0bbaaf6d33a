/*
 * Actor that loads the sosiska skeleton at scale 0.78124994 under the grandpa level and label, and
 * adds itself to the arena root when it enters.
 */
package grandpa

import app.actions.Arena
import app.actions.ArenaActor

class SosiskaActor(arena: Arena): ArenaActor(arena) {
	override fun onEnterArena() {
		arena.root.addChild(this)
	}

	companion object {
	}

	init {
		name = "sosiska"
		levelId = "grandpa"
		setLabel("grandpa")
		setSkeletonFiles(*arrayOf("sosiska.skel"))
		animationName = "animation"
		setScale(0.78124994f)
	}
}
