package yo.lib.mp.gl.landscape.core

/**
 * The eye of a landscape view. [depthScale] is the depth, in world units, that counts as far: an
 * actor's depth divided by it is how far into the distance it stands (0 near, 1 far).
 */
class Camera {
    var depthScale = 1000f
}
