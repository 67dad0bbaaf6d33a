package model

/**
 * The kinds of place an actor plays a scene at.
 */
object ActorKinds {
    enum class Kind {
        TREE
    }
}
