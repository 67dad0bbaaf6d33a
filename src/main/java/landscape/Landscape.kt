package landscape

/**
 * The village landscape's scene places.
 */
object Landscape {
    /**
     * The layers a two-actor scene may be played on: the strip above the road, or by the tree.
     */
    enum class SceneLayer {
        ABOVE_ROAD,
        TREE
    }
}
