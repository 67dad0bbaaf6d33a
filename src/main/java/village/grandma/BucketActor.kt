/*
 * Configures a bucket actor with grandma skins, the bucket skeleton, its empty animation and unit
 * scale, and adds it to the host container on attach.
 */
package village.grandma

import app.actions.Arena
import app.actions.ArenaActor

class BucketActor(arena: Arena) : ArenaActor(arena) {
    init {
        name = "bucket"
        setSkin("grandma")
        setSkinAlt("grandma")
        setSkeletons(arrayOf("bucket.skel"))
        setAnimation("empty")

        scale = 1f
    }

    override fun attachToScene() {
        host.container.addChild(this)
    }

    companion object {

    }
}
