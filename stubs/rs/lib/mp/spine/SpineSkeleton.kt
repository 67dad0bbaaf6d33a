// Stands in for the native Spine runtime's skeleton (spine-cpp Skeleton: the pose of one
// SpineObject: its skin, its slots' attachments and colors).
package rs.lib.mp.spine

/**
 * The posable instance of a [SpineSkeletonData]: the active skin and, per slot, the attachment
 * shown, its color transform and alpha. Empty until its object is loaded.
 */
class SpineSkeleton {
    internal class SlotState(val data: SpineSkeletonData.Slot) {
        var attachment: String? = data.attachment
        var colorTransform: FloatArray? = null
        var alpha = 1f

        fun reset() {
            attachment = data.attachment
            colorTransform = null
            alpha = 1f
        }
    }

    internal var data: SpineSkeletonData = SpineSkeletonData()
        private set

    fun hasAnimation(name: String): Boolean = data.animations.containsKey(name)
    internal val slots = LinkedHashMap<String, SlotState>()

    private var skin: SpineSkin? = null

    internal fun load(data: SpineSkeletonData) {
        this.data = data
        slots.clear()
        for (slot in data.slots) {
            slots[slot.name] = SlotState(slot)
        }
        skin = null
    }

    fun getSlotCount(): Int = slots.size

    fun getSlotAt(index: Int): String = slots.keys.elementAt(index)

    fun hasSlot(name: String): Boolean = slots.containsKey(name)

    /**
     * The skin of that name in the skeleton data, null when there is none.
     */
    fun findSkin(name: String): SpineSkin? {
        // A skeleton without art (no skins declared) takes any skin name as an empty placeholder.
        if (data.skins.isEmpty()) return SpineSkin(name)
        val skinData = data.skins[name] ?: return null
        val skin = SpineSkin(name)
        for ((slot, slotAttachments) in skinData) {
            skin.attachments[slot] = LinkedHashMap(slotAttachments)
        }
        return skin
    }

    /**
     * The active skin's name, "" when none is set.
     */
    fun getSkin(): String = skin?.name ?: ""

    /**
     * Sets the skin by name; "" or null removes it. The name of the composite skin in use keeps
     * it. Throws when the skeleton has no skin of that name.
     */
    fun setSkin(name: String?) {
        if (name.isNullOrEmpty()) {
            setSkin(null as SpineSkin?)
            return
        }
        if (skin?.name == name) return
        // A skeleton without art takes any skin name as an empty placeholder skin.
        setSkin(findSkin(name) ?: throw IllegalArgumentException("Skin not found: $name"))
    }

    fun setSkin(value: SpineSkin?) {
        if (value is CppSpineCompositeSkin) {
            check(!value.isDestroyed) { "Skin ${value.name} is destroyed" }
        }
        skin = value
    }

    /**
     * Every slot goes back to its setup attachment with no tint and full alpha.
     */
    fun setToSetupPose() {
        for (slot in slots.values) {
            slot.reset()
        }
    }

    /**
     * Shows the named attachment in the slot, looked up in the active skin, then the "default"
     * skin; "" hides the slot's attachment. Throws for an unknown slot or attachment.
     */
    fun setAttachment(slotName: String, attachmentName: String) {
        val slot = requireSlot(slotName)
        if (attachmentName.isEmpty()) {
            slot.attachment = null
            return
        }
        if (data.skins.isNotEmpty()) requireNotNull(findAttachment(slotName, attachmentName)) { "Attachment not found: $attachmentName, slot: $slotName" }
        slot.attachment = attachmentName
    }

    fun getAttachment(slotName: String): String? = slots[slotName]?.attachment

    internal fun findAttachment(slot: String, name: String): SpineSkeletonData.Attachment? =
        skin?.findAttachment(slot, name) ?: data.skins["default"]?.get(slot)?.get(name)

    /**
     * The names of the attachments the slot can show: the default skin's and the active skin's.
     */
    internal fun attachmentNames(slot: String): Collection<String> {
        val names = LinkedHashSet<String>()
        data.skins["default"]?.get(slot)?.keys?.let { names.addAll(it) }
        skin?.attachments?.get(slot)?.keys?.let { names.addAll(it) }
        return names
    }

    /**
     * A skeleton without art (no slots declared) takes any slot name as an empty placeholder slot,
     * as it takes any animation name; one with slots knows only its own.
     */
    internal fun requireSlot(name: String): SlotState = slots[name]
        ?: if (data.slots.isEmpty()) SlotState(SpineSkeletonData.Slot(name, "root", null)).also { slots[name] = it }
        else throw IllegalArgumentException("Slot not found: $name")
}
