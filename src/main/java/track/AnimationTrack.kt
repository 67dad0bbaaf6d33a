package track

/**
 * A script step playing one animation of the actor, as [SpineAnimationTrack].
 */
typealias AnimationTrack = SpineAnimationTrack
