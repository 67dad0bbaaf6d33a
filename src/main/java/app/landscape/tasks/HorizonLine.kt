package app.landscape.tasks

import geom.Point

/**
 * Represents horizon line.
 */
class HorizonLine(private val points: Array<Point>) {

  /**
   * True if the target's Y coordinate is greater than Y of the line at the same X
   */
  fun isAboveLine(target: Point): Boolean {
    var p1: Point? = null
    for (p2 in points) {
      // Assumes points are in ascending x. The first segment whose x-range holds the target and
      // lies below it decides true.
      if (p1 != null && target.getCoords()[0] >= p1!!.getCoords()[0] && target.getCoords()[0] <= p2.getCoords()[0]) {
        // Linear interpolation: for segment (0,0)-(10,20) and target x 5, y is 10.
        val y = p1!!.getCoords()[1] + (target.getCoords()[0] - p1!!.getCoords()[0]) * (p2.getCoords()[1] - p1!!.getCoords()[1]) / (p2.getCoords()[0] - p1!!.getCoords()[0])
        if (target.getCoords()[1] > y) {
          return true
        }
      }
      p1 = p2
    }
    return false
  }
}
