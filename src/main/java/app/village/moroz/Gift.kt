/*
 * A gift prop in the village arena. Its type selects a skin from giftNames, and its state follows
 * GiftState as actors reach it. GiftFlight is the target an actor heads for: activating it marks
 * the gift WAITING_FOR_UNWRAP, deactivating it marks it UNWRAPPING, and while it is unwrapping
 * isAvailableToActor returns false. refreshSlots adds a star name list as light slots; that list
 * is built once, on first use.
 */
package app.village.moroz

import app.actions.ArenaActor
import app.actions.ArenaContext
import app.actions.ArenaTarget
import app.text.NameGenerator
import village.VillageLayers

class Gift(arena: ArenaContext) : ArenaActor(arena) {
    var type: Int = 0
        /**
         * The getter is renamed on the JVM so that it does not clash with the explicit getType()
         * below.
         */
        @JvmName("typeValue") get
        private set
    var state = GiftState.UNDEF
    var layer: VillageLayers.Layer = VillageLayers.Layer.ABOVE_ROAD

    init {
        // type is already 0 here because its initializer runs before this block, so every gift
        // starts with the first entry of giftNames.
        setSkinName(giftNames[type])
        name = "gift"
        parentName = "moroz"
        prefix = "moroz"
        skeletonFiles = arrayOf("gift.skel")
        baseAnimation = "idle"
        scale = 0.150f
        isZOrderUpdateEnabled = true
        isInteractive = false
    }

    override fun attachToScene() {
        getArena().container.addChild(this)
    }

    fun setType(value: Int) {
        // An equal value returns early, so the same skin is not applied again. value must be a
        // valid index into giftNames, or the lookup throws.
        if (type == value) return
        type = value
        setSkinName(giftNames[value])
    }

    fun getType(): Int = type

    fun isWaitingForUnwrap(): Boolean = state == GiftState.WAITING_FOR_UNWRAP

    /**
     * Sets the gift's [state], as assigning it does.
     */
    @JvmName("applyState")
    fun setState(value: GiftState) {
        state = value
    }

    typealias State = GiftState

    abstract class GiftFlight(private val gift: Gift) : ArenaTarget() {
        init {
            x = gift.worldX
            setLevelId(gift.getLevelId())
            z = gift.getWorldZ() + 1f
            ignoreBounds = true
            direction = gift.direction

        }

        override fun isAvailable(): Boolean = true

        override fun isAvailableToActor(): Boolean {
            return gift.state != GiftState.UNWRAPPING
        }

        override fun onActivate() {
            gift.state = GiftState.WAITING_FOR_UNWRAP
        }

        override fun onDeactivate() {
            gift.state = GiftState.UNWRAPPING
        }

        // H12: the scene the actor plays on reaching the gift (e.g. unwrapping it).
        private var sceneFactory: (() -> script.Script)? = null

        /**
         * Each call replaces any earlier factory. createScene invokes the factory on every call
         * instead of keeping its result.
         */
        fun setSceneFactory(factory: () -> script.Script) {
            sceneFactory = factory
        }

        fun setAction(factory: () -> script.Script) {
            setSceneFactory(factory)
        }

        /**
         * The scene to play at the gift; null when none was set.
         */
        fun createScene(): script.Script? = sceneFactory?.invoke()
    }

    override fun refreshSlots() {
        super.refreshSlots()
        applyLightSlots(starNames)
    }

    companion object {
        private val giftNames: Array<String> = NameGenerator.createNames("gift_", 6, 1)
        /**
         * These are the same five values that GiftContainer maps actor names to.
         */
        val giftTypes: Array<Int> = arrayOf(0, 1, 3, 5, 4)

        fun typeList(): Array<Int> = giftTypes
        val santaFlyNames: Array<String> = NameGenerator.createNames("gift_santa_fly_", 2, 1)

        private val starNames: Array<String> by lazy {
            val names = ArrayList<String>()
            // i = 1 gives plain "star", then i = 2 to 24 give "star2" to "star24", so there are 24
            // names in all.
            for (i in 1 until 25) {
                names.add("star" + if (i == 1) "" else i.toString())
            }
            names.toTypedArray()
        }
    }
    enum class GiftState {
        UNDEF, DROPPING, WAITING_FOR_UNWRAP, UNWRAPPING, AIR
    }
}
