package app.dog

/**
 * Where the dog is in the village: above or below the road, at the tree, at the bench, in the
 * backyard (NONE: elsewhere).
 */
enum class SpotType {
    NONE,
    ABOVE_ROAD,
    BELOW_ROAD,
    TREE,
    BENCH,
    BACKYARD
}
