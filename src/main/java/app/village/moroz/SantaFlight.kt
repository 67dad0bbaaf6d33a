package app.village.moroz

import app.Directions
import geom.Point
import kotlin.random.Random

/**
 * Santa's sleigh flies across the sky and drops a gift over the middle of the viewport.
 */
class SantaFlight : MorozSceneBase(ID) {
    private val santa: Santa
        get() = getArenaActor() as Santa
    private var dropped = false

    init {
        autoFinish = false
    }

    override fun doStart() {
        val a = santa
        a.direction = Directions.random()
        a.worldZ = FLY_Z
        a.worldY = FLY_Y
        a.snapToEntry()
        a.setVisible(true)
        if (a.isLoaded()) a.playAnimation("santa/fly", loop = true)
        a.vx = SPEED * Directions.sign(a.direction)
        spawnGift()
    }

    override fun doTick(seconds: Float) {
        val a = santa
        val g = gift
        if (!dropped && g != null) {
            val range = a.getViewportWorldXRange()
            val middle = (range.min + range.max) / 2f
            // Drops once the sleigh has passed the middle along its direction.
            if ((a.worldX - middle) * Directions.sign(a.direction) > 0f) {
                dropped = true
                dropGift(g)
            }
        }
        if (a.isFarOffViewport()) finish()
    }

    private fun dropGift(g: Gift) {
        g.direction = santa.direction
        g.attachToScene()
        val anim = if (Random.nextBoolean()) "gift_santa_hard" else "gift_santa_magic"
        g.runScript(SantaGiftDrop(anim, Point(santa.worldX, 0f)))
        // The drop script owns the gift now.
        gift = null
    }

    override fun doFinish() {
        santa.vx = 0f
        santa.setVisible(false)
    }

    companion object {
        const val ID = "santa_flight"
        private const val SPEED = 200f
        private const val FLY_Y = -800f
        private const val FLY_Z = 1500f
    }
}
