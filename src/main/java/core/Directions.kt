package core

/**
 * Actor facing helpers over [app.Directions] (1 left, 2 right).
 */
object Directions {
    fun randomDirection(): Int = app.Directions.random()

    /**
     * The side an actor facing [direction] enters from: the opposite one.
     */
    fun getSide(direction: Int): Int = app.Directions.opposite(direction)

    /**
     * -1 for left, 1 for right.
     */
    fun getSign(direction: Int): Float = app.Directions.sign(direction)
}
