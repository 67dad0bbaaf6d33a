package app.location

import app.actions.Level.LevelId

/**
 * A place of an arena ([id]) and its [getLength], the depth at which it lies.
 */
class LocationData(val id: LevelId, private val length: Float) {
    fun getLength(): Float = length

    /**
     * The places of the village arena.
     */
    object LocationType {
        val ROAD = LevelId("road")
        val BACKYARD = LevelId("backyard")

        /**
         * The usual depth of a place: the road runs in front of the house, the backyard lies
         * behind it.
         */
        fun defaultLength(id: LevelId): Float = when (id) {
            BACKYARD -> 1500f
            else -> 800f
        }
    }

    /**
     * Spots of the village where the animals do something: the tree the dog digs under, the
     * snow the dog dives into (H11).
     */
    object Spot {
        val TREE = LevelId("tree")
        val SNOW = LevelId("snow")
    }
}
