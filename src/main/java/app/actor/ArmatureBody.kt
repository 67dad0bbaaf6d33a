package app.actor

import app.armature.Armature
import app.armature.ArmatureFactory
import app.town.TownActor

/**
 * The picture of a [TownActor]: one armature (pose) of its factory shown at a time, made by
 * [createPart] on first use and kept; a pose shows playing its default animation.
 */
open class ArmatureBody(val actor: TownActor, private val factory: ArmatureFactory) {
    private val parts = HashMap<String, Armature>()
    private var current: Armature? = null
    private var defaultPose = "default"

    /**
     * Whether the current armature's animation plays on with [advance].
     */
    var isPlaying = false

    fun getFactory(): ArmatureFactory = factory

    protected open fun createPart(name: String): Armature = factory.getPart(name)

    /**
     * The animation each pose plays when it is shown.
     */
    fun setDefaultPose(name: String) {
        defaultPose = name
    }

    /**
     * Shows the armature [name] in place of the current one, playing.
     */
    fun setPose(name: String) {
        val part = parts.getOrPut(name) { createPart(name) }
        if (part !== current) {
            current?.getDisplayObject()?.let { actor.removeChild(it) }
            actor.addChild(part.getDisplayObject())
            current = part
        }
        part.play(defaultPose)
        isPlaying = true
    }

    fun getCurrentArmature(): Armature? = current

    fun advance(ms: Long) {
        if (!isPlaying) return
        current?.advance(ms)
    }
}
