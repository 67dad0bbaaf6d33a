/*
 * Attaches animated cloud sprites to scene parts, using frames from an atlas that must be set
 * first. showRandomCloud picks a visible part that has no sprite, or else falls back to the first
 * part, and builds the sprite at once. scheduleCloudsStaggered instead queues a delayed show on
 * the host's thread controller for every part without a sprite. A part that holds a sprite is
 * skipped until that sprite disposes itself and clears the reference.
 */
package app.clouds

import kotlin.math.absoluteValue
import kotlin.random.Random
import random.RandomSequence
import random.RandomUtil
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.TextureAtlas

class CloudSpawner(private val host: SceneParts) {
    private fun pickVisibleCloud(): ScenePart? {
        val height = host.getHeight()
        val width = host.getWidth()
        val list = ArrayList<ScenePart>()
        val parts = host.getParts()
        val n = parts.size
        for (i in 0 until n) {
            val part = parts[i]
            val parallaxLevel = part.getSpeed()
            val p = part.image
            val x = part.getX()
            val y = part.getY()
            val cloudW = p.width
            val cloudH = p.height
            var visible = true
            val cloudRight = x + cloudW

            // Parts with |speed| under 15 must lie within the screen width, while faster ones must
            // sit in one half chosen by the sign. For example, width 1000, cloud width 200 and
            // speed 20 allow x only in (-200, 300).
            if (parallaxLevel.absoluteValue < 15f) {
                visible = if (parallaxLevel >= 0f) {
                    (x > 0 && cloudRight < width)
                } else {
                    (x > cloudW && cloudRight < width + cloudW)
                }
            } else {
                visible = if (parallaxLevel >= 0f) {
                    (x > -cloudW && cloudRight < width/2)
                } else {
                    (x > width/2 && cloudRight < width + cloudW)
                }
            }

            // A part whose y is below -height minus a quarter of its own height is excluded.
            if (y < -height - cloudH / 4) {
                visible = false;
            }
            if (visible && part.getCloudSprite() == null) {
                list.add(part)
            }
        }
        val count: Int = list.size
        if (count != 0) {
            // nextDouble is in [0, 1), so truncating it times count gives a uniform index from 0
            // to count-1.
            val randomIndex = (Random.nextDouble() * count).toInt()
            return list[randomIndex]
        } else {
            return null
        }
    }

    private  var atlas: TextureAtlas? = null


    private fun scheduleShow(cloud: ScenePart, delayMs: Long, frameIndex: Int) {
        // showCloud checks for a sprite again when the delay ends, so a part that was filled in
        // the meantime is skipped.
        host.getThreadController().schedule({ showCloud(cloud, frameIndex) } , delayMs)
    }

    fun reset() {
    }

    fun getAtlas(): TextureAtlas? {
        return this.atlas
    }

    fun setAtlas(value: TextureAtlas?) {
        this.atlas = value
    }

    fun showCloud(cloud: ScenePart, frameIndex: Int) {
        if (cloud.getCloudSprite() != null) return
        var index = frameIndex
        if (index == -1) {
            index = RandomUtil.randomInt(0, cloudNames.size - 1)
        }

        // Throws IllegalStateException if no atlas has been set.
        val spriteA = checkNotNull(this.atlas)
        val regions = spriteA.findRegions("amelie")
        val sprite = MovieClip(regions)
        sprite.setVisible(false)
        sprite.setFrame(index)
        val sprite2 = CloudSprite(cloud, sprite)
        cloud.addChild(sprite2)
        val p = cloud.image
        val ClipSet =  sprite2.getClipSet()
        val frame = ClipSet.frames[index].frame
        // Stretches the frame to the part's image size: a 150x75 frame on a 300x150 image gives 2
        // and 2. CloudSprite's ticks later replace these scales.
        sprite2.setScaleX(p.width / frame.width)
        sprite2.setScaleY(p.height / frame.height)
        if (Random.nextDouble() < 0.5) {
            sprite2.setFlipX(true)
        }
        cloud.setCloudSprite(sprite2)
    }

    fun showRandomCloud() {
        var cloud = pickVisibleCloud()
        if (cloud == null) {
            val parts = host.getParts()
            if (parts.isEmpty()) return
            cloud = parts[0]
            // The fallback part is used only if it has no sprite, so no part ever gets two.
            if (cloud.getCloudSprite() != null) return
        }
        this.showCloud(cloud, -1)
    }

    fun scheduleCloudsStaggered() {
        var i: Int
        val parts = host.getParts()
        var index: Int = parts.size
        val frameOrder = RandomSequence(cloudNames.size, 3)
        val n = parts.size
        i = 0
        while (i < n) {
            val part = parts[i]
            if (part.getCloudSprite() != null) {
                index++
            } else {
                if (i == index) {
                    break
                }
                // Shows are staggered 400 ms apart
                val delayMs: Long = i * 400L;
                val frameIndex = frameOrder.next()
                scheduleShow(part, delayMs, frameIndex)
            }
            i++
        }
    }

    companion object {
        private val cloudNames = arrayOf("cat_00", "dog_small", "sheep_00", "teddy_drunk", "zyxel")
    }
}
