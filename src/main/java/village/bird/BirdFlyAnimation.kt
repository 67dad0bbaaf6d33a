/*
 * Frame animation for a flying bird, started with a scale drawn from the bird's base range. Each
 * frame request draws a name at random from the flap frames, favoring the first one.
 */
package village.bird

import animation.FrameAnimation
import frames.FrameNames
import kotlin.random.Random
import random.WeightedList

class BirdFlyAnimation(bird: Bird): FrameAnimation(bird.getBaseScaleRange().next()) {
    private val frames: Array<String> = FrameNames.build(
        "fly/fly_", bird.getFlapSpeed(), 1)

    private val sequence: WeightedList<String>

    override fun getCurrentFrame(): String {
        return sequence.next() as String
    }

    override fun randomizeFrame() {
        getClip().setFrame(Random.nextInt(getClip().getFrameCount()))
    }

    /**
     * This runs after frames is set, because initializers and init blocks run in declaration
     * order.
     */
    init {
        // the first frame is three times as likely as the others
        sequence = WeightedList(*frames.mapIndexed { i, s -> Pair(if (i == 0) 3f else 1f, s) }.toTypedArray())
    }
}
