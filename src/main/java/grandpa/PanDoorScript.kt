/*
 * Brings the pan to the door after a 4100 pause, placed 5 from the door point on X and 1 on Z,
 * then plays its door-opening animation and completes.
 */
package grandpa

import geom.Point
import village.grandma.Grandma
import village.grandma.GrandmaBase

class PanDoorScript(private val pan: Grandma, private val doorPoint: Point) : GrandmaBase("pan") {
    override fun doStart() {
        pause(4100L)
        pan.appear()
        pan.setWorldPositionXZ(Point(this.doorPoint.coords()[0] + 5.0f, this.doorPoint.coords()[1] + 1.0f))
        runAnimation("door_open/pan")
        complete()
    }
}
