package orientation

/**
 * Directions of the actors: 1 left, 2 right.
 */
object Directions {
    /**
     * A random direction.
     */
    fun direction(): Int = app.Directions.random()

    /**
     * The side an actor facing [direction] comes in from: the other one.
     */
    fun directionOffset(direction: Int): Int = app.Directions.opposite(direction)
}
