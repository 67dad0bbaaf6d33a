package street

import rs.core.task.Task
import rs.lib.mp.spine.RsSpineManager
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineObjectLoadTask
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Loads the street people's skeleton archive "[path].zip" for the landscape [info]: the first
 * picture ([getActors]) and the [Host] that makes more from the data then kept.
 */
class ActorsPreloadTask(info: LandscapeInfo, path: String, scale: Float) : Task() {
    private val host = Host(RsSpineManager(info), "$path.zip", scale)

    private val actors = ArrayList<SpineObject>()

    init {
        setName("ActorsPreloadTask($path)")
    }

    override fun doStart() {
        actors.add(host.createPicture())
        done()
    }

    fun getActors(): List<SpineObject> = actors

    fun getHost(): Host = host

    /**
     * Makes the street people's pictures, all of the skeleton at [path], at [scale].
     */
    class Host(val spineManager: RsSpineManager, val path: String, val scale: Float) {
        fun createPicture(): SpineObject {
            val task = SpineObjectLoadTask(spineManager, path, "", emptyArray())
            task.start()
            return checkNotNull(task.spineObject) { "Street people did not load, path=$path" }
        }
    }
}
