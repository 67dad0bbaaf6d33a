package street

/**
 * A crossing from the street at depth [z1] (at [x1], [width1] wide) to the street at depth [z2]
 * (at [x2], [width2] wide); it joins the streets whose bands hold those depths.
 */
class Crossing(
    val x1: Float,
    val x2: Float,
    val width1: Float,
    val width2: Float,
    val z1: Float,
    val z2: Float,
) : StreetPart()
