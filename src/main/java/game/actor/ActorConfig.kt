package game.actor

import spine.actor.ActorSprite
import spineactor.ValueRange

open class ActorConfig {
    var name: String? = null
    var description: String? = null
    var minLevel: Int? = null;
    var maxLevel: Int? = null;
    var idleSprite: ActorSprite? = null
    var activeSprite: ActorSprite? = null
    var isActive = false

    /**
     * The same as [isActive].
     */
    var active: Boolean
        @JvmName("activeValue") get() = isActive
        @JvmName("setActiveValue") set(value) {
            isActive = value
        }
    var isLocked = false
    var scale: Float = 1.0f

    @JvmName("applyName")
    fun setName(value: String?) {
        name = value
    }

    @JvmName("applyDescription")
    fun setDescription(value: String?) {
        description = value
    }

    @JvmName("applyScale")
    fun setScale(value: Float) {
        scale = value
    }

    /**
     * Motion of a walk: the distance of its first steps ([startRange]) and of its last
     * ([endRange]), its number of steps ([minSteps]..[maxSteps]), whether it starts by itself
     * ([autoStart]) and whether it repeats ([repeat]).
     */
    var startRange: ValueRange? = null
    var endRange: ValueRange? = null
    var minSteps = 1
    var maxSteps = 1
    var autoStart = false
    var repeat = false

    @JvmName("applyStartRange")
    fun setStartRange(value: ValueRange?) {
        startRange = value
    }

    @JvmName("applyEndRange")
    fun setEndRange(value: ValueRange?) {
        endRange = value
    }

    @JvmName("applyMinSteps")
    fun setMinSteps(value: Int) {
        minSteps = value
    }

    @JvmName("applyMaxSteps")
    fun setMaxSteps(value: Int) {
        maxSteps = value
    }

    @JvmName("applyAutoStart")
    fun setAutoStart(value: Boolean) {
        autoStart = value
    }

    @JvmName("applyRepeat")
    fun setRepeat(value: Boolean) {
        repeat = value
    }

    /**
     * Empty so extension functions can be declared on ActorConfig.Companion.
     */
    companion object {}
}
