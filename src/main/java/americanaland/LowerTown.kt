package americanaland

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The lower town, along the lower streets: the church, the town hall with its two doors and a
 * house, with their doors in world units where the art would put them.
 */
class LowerTown(s: Float) : DisplayObjectContainer() {
    val church = Building("church", s, 150f)
    val townHall = Building("townHall", s, 520f, 600f)
    val house2 = Building("house2", s, 1000f)

    init {
        name = "lowerTown"
        addChild(church)
        addChild(townHall)
        addChild(house2)
    }
}
