package app.town

import app.armature.ArmatureFactory
import app.landscape.tasks.Landscape

/**
 * What the town's actors share: their landscape (whose renderer ticks them), the size of their
 * world in picture pixels ([vectorScale]) and the armature factories by figure name ([assets]).
 */
class ActorContext(val landscape: Landscape, val vectorScale: Float) {
    val assets = Assets()

    class Assets {
        private val factories = HashMap<String, ArmatureFactory>()

        fun getArmatureFactory(name: String): ArmatureFactory = factories.getOrPut(name) { ArmatureFactory(name) }
    }
}
