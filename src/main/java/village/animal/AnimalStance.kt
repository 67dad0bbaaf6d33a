package village.animal

import village.Pose

/**
 * How an animal holds itself, as the pose it is put in.
 */
enum class AnimalStance(val pose: Pose) {
    STAND(Pose.STAND),
    SIT(Pose.SIT),
    LIE(Pose.LIE)
}
