package americanaland

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The upper town, along the upper streets: six houses, the shop and the café, with their doors
 * in world units where the art would put them.
 */
class UpperTown(s: Float) : DisplayObjectContainer() {
    val house0 = house("house0", s, 60f)
    val house1 = house("house1", s, 180f)
    val house2 = house("house2", s, 300f)
    val shop = house("shop", s, 500f)
    val cafe = house("cafe", s, 690f)
    val house3 = house("house3", s, 880f)
    val house4 = house("house4", s, 1000f)
    val house5 = house("house5", s, 1120f)

    init {
        name = "upperTown"
    }

    private fun house(name: String, s: Float, doorX: Float) = House(Building(name, s, doorX).also { addChild(it) })
}
