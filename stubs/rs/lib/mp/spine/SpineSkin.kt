// Stands in for the native Spine runtime's skin (spine-cpp Skin found in the skeleton data).
package rs.lib.mp.spine

/**
 * A named set of attachments per slot, as found by [SpineSkeleton.findSkin].
 */
open class SpineSkin(val name: String) {
    /**
     * Slot name -> attachment name -> attachment.
     */
    internal val attachments = LinkedHashMap<String, LinkedHashMap<String, SpineSkeletonData.Attachment>>()

    internal fun findAttachment(slot: String, attachment: String): SpineSkeletonData.Attachment? = attachments[slot]?.get(attachment)
}
