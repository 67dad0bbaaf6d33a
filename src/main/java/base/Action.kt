package base

/**
 * A piece of work to run later.
 */
abstract class Action {
    abstract fun run()
}
