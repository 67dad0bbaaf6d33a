package projection

/**
 * Projects the landscape's world onto its picture; [scale] is how many picture pixels one world
 * unit takes at the picture plane.
 */
class Projector(var scale: Float = 1f)
