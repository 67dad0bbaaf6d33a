package posture

/**
 * The body posture of an animal (stand, sit, lie), as [village.Pose].
 */
typealias Posture = village.Pose
