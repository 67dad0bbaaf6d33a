// Stands in for the native Spine runtime's skeleton display object (the engine's SpineObject,
// whose skeleton, animation state and drawing live on the C++ side). It keeps the skeleton's
// pose and tracks in Kotlin and draws nothing.
package rs.lib.mp.spine

import geom.Vector2
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle

/**
 * A skeleton on the display tree: its [skeleton] pose and animation [state]. While [isPlaying]
 * and on a stage, each tick of the stage's renderer advances the state by the time since the
 * previous tick, then [onPostUpdate] is dispatched.
 */
class SpineObject(val spineManager: RsSpineManager) : DisplayObject() {
    @get:JvmName("skeletonValue")
    val skeleton = SpineSkeleton()

    fun getSkeleton(): SpineSkeleton = skeleton

    val stateData = SpineAnimationStateData()

    @get:JvmName("stateValue")
    val state = SpineAnimationState(stateData)

    fun getState(): SpineAnimationState = state

    val onPostUpdate = Signal()

    @set:JvmName("setPlayingValue")
    var isPlaying = false

    fun setPlaying(value: Boolean) {
        isPlaying = value
    }

    @set:JvmName("setUseCullingValue")
    var useCulling = false

    fun setUseCulling(value: Boolean) {
        useCulling = value
    }

    var texture: SpineAtlasTexture? = null
        private set

    private var loaded = false

    fun isLoaded(): Boolean = loaded

    /**
     * Actors drawn in slots instead of the slot's attachment, by slot.
     */
    private val slotActors = HashMap<String, SlotActor>()

    private val boneScales = HashMap<String, Vector2>()

    /**
     * Scales the bone [boneName] by [scale] (x, y) over its setup scale.
     */
    fun setBoneScale(boneName: String, scale: Vector2) {
        boneScales[boneName] = Vector2(scale.x, scale.y)
    }

    /**
     * The bone's scale set by [setBoneScale], (1, 1) by default.
     */
    fun getBoneScale(boneName: String): Vector2 = boneScales[boneName]?.let { Vector2(it.x, it.y) } ?: Vector2(1f, 1f)

    class SlotActor(val bone: String, val scale: Float, val x: Float, val y: Float, val discardSlot: Boolean, val actor: DisplayObject)

    private var lastTickMs = -1L

    private val tickListener: (Any?) -> Unit = { value -> onTick(value as Long) }

    internal fun load(data: SpineSkeletonData, texture: SpineAtlasTexture?) {
        check(!isDisposed()) { "SpineObject is disposed" }
        stateData.skeletonData = data
        skeleton.load(data)
        this.texture = texture
        loaded = true
    }

    fun setAnimation(trackIndex: Int, name: String, loop: Boolean, inject: Boolean = false): SpineTrackEntry =
        if (inject) state.addAnimation(trackIndex, name, loop, 0f) else state.setAnimation(trackIndex, name, loop)

    /**
     * Empties the track, at once or, with [inject], once its entries have played.
     */
    fun setEmptyAnimation(trackIndex: Int, inject: Boolean, mixDuration: Float) {
        if (!inject || state.getCurrent(trackIndex) == null) {
            state.setEmptyAnimation(trackIndex, mixDuration)
            return
        }
        state.getCurrent(trackIndex)?.runOnComplete { state.setEmptyAnimation(trackIndex, mixDuration) }
    }

    /**
     * Advances the animation state by [delta] seconds.
     */
    fun update(delta: Float) {
        if (!loaded) return
        state.update(delta)
        onPostUpdate.dispatch(this)
    }

    fun setAttachment(slotName: String, attachmentName: String) {
        skeleton.setAttachment(slotName, attachmentName)
    }

    fun setSlotColorTransform(slotName: String, transform: FloatArray?, multiply: Boolean = false) {
        val slot = skeleton.requireSlot(slotName)
        val own = transform?.copyOf()
        val current = slot.colorTransform
        // Multiplying applies the new transform over the slot's one: scale channels multiply and
        // the offsets of the new transform add to the scaled old offsets.
        slot.colorTransform = if (multiply && own != null && current != null) {
            FloatArray(8) { i -> if (i < 4) current[i] * own[i] else current[i] * own[i - 4] + own[i] }
        } else own
    }

    fun getSlotColorTransform(slotName: String): FloatArray? = skeleton.requireSlot(slotName).colorTransform

    /**
     * Tints the slot in [color] (0xRRGGBB, alpha kept); a slot the skeleton lacks is left alone.
     */
    fun setSlotColor4(slotName: String, color: Int) {
        if (!skeleton.hasSlot(slotName)) return
        val r = (color shr 16 and 0xff) / 255f
        val g = (color shr 8 and 0xff) / 255f
        val b = (color and 0xff) / 255f
        setSlotColorTransform(slotName, floatArrayOf(r, g, b, 1f, 0f, 0f, 0f, 0f))
    }

    fun setSlotAlpha(slotName: String, alpha: Float) {
        skeleton.requireSlot(slotName).alpha = alpha
    }

    fun getSlotAlpha(slotName: String): Float = skeleton.requireSlot(slotName).alpha

    /**
     * The bone's position in the skeleton, in this object's units. Throws for an unknown bone.
     */
    fun getBonePosition(boneName: String): Vector2 {
        val p = skeleton.data.bonePosition(boneName)
        return Vector2(p[0], p[1])
    }

    /**
     * The box around the attachments shown now (mode 0), or around every attachment the slots
     * could show in the current skin (any other mode), in this object's units.
     */
    fun getBounds(mode: Int): Rectangle {
        var box: FloatArray? = null
        for ((name, slot) in skeleton.slots) {
            val names = if (mode == 0) listOfNotNull(slot.attachment) else skeleton.attachmentNames(name)
            for (attachmentName in names) {
                val a = skeleton.findAttachment(name, attachmentName) ?: continue
                box = union(box, slotBox(slot.data.bone, a))
            }
        }
        val b = box ?: return Rectangle()
        return Rectangle(b[0], b[1], b[2] - b[0], b[3] - b[1])
    }

    /**
     * The box of the slot's attachment shown now; empty when it shows none.
     */
    fun getSlotBounds(slotName: String): Rectangle {
        val slot = skeleton.requireSlot(slotName)
        val a = slot.attachment?.let { skeleton.findAttachment(slotName, it) } ?: return Rectangle()
        val b = slotBox(slot.data.bone, a)
        return Rectangle(b[0], b[1], b[2] - b[0], b[3] - b[1])
    }

    /**
     * Draws [actor] in the slot, following the bone; with [discardSlot] the slot's own
     * attachment is hidden meanwhile.
     */
    fun attachActorToSlot(
        slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float,
        x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, actor: DisplayObject
    ) {
        skeleton.requireSlot(slot)
        skeleton.data.bonePosition(bone)
        slotActors[slot] = SlotActor(bone, scale, x, y, discardSlot, actor)
    }

    fun getSlotActor(slot: String): SlotActor? = slotActors[slot]

    fun removeSkeletonFromSlot(slot: String) {
        slotActors.remove(slot)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        lastTickMs = -1L
        requireStage().renderer.ticker.onTick.add(tickListener)
    }

    override fun doStageRemoved() {
        stageTicker?.onTick?.remove(tickListener)
        super.doStageRemoved()
    }

    private val stageTicker get() = stageRoot?.renderer?.ticker

    private fun onTick(timeMs: Long) {
        val last = lastTickMs
        lastTickMs = timeMs
        if (last < 0 || !isPlaying) return
        update((timeMs - last) / 1000f)
    }

    override fun doDispose() {
        slotActors.clear()
        texture?.dispose()
        super.doDispose()
    }

    private fun slotBox(bone: String, a: SpineSkeletonData.Attachment): FloatArray {
        val p = skeleton.data.bonePosition(bone)
        return floatArrayOf(p[0] + a.x, p[1] + a.y, p[0] + a.x + a.width, p[1] + a.y + a.height)
    }

    private fun union(box: FloatArray?, b: FloatArray): FloatArray {
        if (box == null) return b
        return floatArrayOf(minOf(box[0], b[0]), minOf(box[1], b[1]), maxOf(box[2], b[2]), maxOf(box[3], b[3]))
    }
}
