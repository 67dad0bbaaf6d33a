// Stands in for the native Spine runtime's animation state data (spine-cpp AnimationStateData),
// through which the engine adds events to animations at run time.
package rs.lib.mp.spine

/**
 * The animations a state plays from, with events added to them at run time.
 */
class SpineAnimationStateData {
    internal var skeletonData: SpineSkeletonData = SpineSkeletonData()

    private val addedEvents = HashMap<String, ArrayList<SpineSkeletonData.Event>>()

    /**
     * Adds an event named [eventName] to the animation at [frame], counted at [FPS] frames a
     * second. Example: frame 45 fires 1.5 s into the animation.
     */
    fun addEvent(animationName: String, frame: Int, eventName: String) {
        addedEvents.getOrPut(animationName) { ArrayList() }.add(SpineSkeletonData.Event(frame / FPS, eventName))
    }

    /**
     * Whether [name] can be played: a skeleton that declares no animations plays any as a
     * placeholder ([SpineAnimationState]).
     */
    fun hasAnimation(name: String): Boolean = skeletonData.animations.isEmpty() || skeletonData.animations.containsKey(name)

    internal fun findAnimation(name: String): SpineSkeletonData.Animation? = skeletonData.animations[name]

    /**
     * The file's events and the added ones, by time.
     */
    internal fun eventsOf(animationName: String): List<SpineSkeletonData.Event> {
        val fromFile = skeletonData.animations[animationName]?.events ?: emptyList<SpineSkeletonData.Event>()
        val added = addedEvents[animationName] ?: return fromFile
        return (fromFile + added).sortedBy { it.time }
    }

    companion object {
        const val FPS = 30f
    }
}
