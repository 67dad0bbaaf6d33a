// Stands in for the native Spine runtime's composite skin (a spine-cpp Skin the engine builds by
// adding other skins to it, and frees by destroy()).
package rs.lib.mp.spine

/**
 * A skin made of other skins: each added skin's attachments join it, later ones replacing
 * earlier ones for the same slot and name. Set on a skeleton by [SpineSkeleton.setSkin]; its
 * owner frees it with [destroy], after which it can no longer be used.
 */
class CppSpineCompositeSkin(name: String) : SpineSkin(name) {
    var isDestroyed = false
        private set

    fun addSkin(skin: SpineSkin) {
        check(!isDestroyed) { "Skin $name is destroyed" }
        for ((slot, slotAttachments) in skin.attachments) {
            attachments.getOrPut(slot) { LinkedHashMap() }.putAll(slotAttachments)
        }
    }

    fun destroy() {
        if (isDestroyed) return
        isDestroyed = true
        attachments.clear()
    }
}
