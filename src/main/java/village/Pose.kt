package village

/**
 * The body pose of an animal, in the order a pose change passes through them: standing, sitting,
 * lying at rest, lying on the back.
 */
enum class Pose {
    STAND,
    SIT,
    LIE,
    LIE_BACK,

    /**
     * Upright on the hind legs, facing the viewer (the pig judging) (H15).
     */
    VERTICAL_FRONT
}
