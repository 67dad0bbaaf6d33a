/*
 * Shows lightning bolts over the sky in response to host bolt events. Becoming active subscribes
 * four listeners to the host events, and becoming inactive unsubscribes them. A ready event starts
 * a single atlas load, and its finish callback stores the atlas. Flash events add a bolt sprite
 * keyed by bolt id only once that load has stopped running without error. Finish events remove the
 * sprite and its map entry, while updateLayout scales each live sprite to the box height.
 */
package app.lightning

import sky.Sky
import sky.SkyObject
import numbers.NumberUtils
import rs.core.event.EventListener
import rs.core.severe
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureImage

class LighteningBox(sky: Sky) : SkyObject(sky) {

    /**
     * Live bolt sprites keyed by bolt id; a flash adds an entry and a finish removes it.
     */
    private val bolts = HashMap<String, BoltSprite>()

    private lateinit var atlas: TextureAtlas

    /**
     * Frame counter used when a bolt has no index; it cycles 0 to 6, which selects frames 1 to 7.
     */
    private var nextIndex: Int = 0

    /**
     * Set once by loadAtlasTexture; the listeners treat null as meaning no load was requested.
     */
    private var atlasLoader: TextureAtlasLoadTask? = null
    private val atlasReadyListener = AtlasReadyListener()
    private val boltFlashListener = BoltFlashListener()
    private val boltFinishListener = BoltFinishListener()
    private val boltStateListener = BoltStateListener()
    /**
     * The last flashing bolt's offsetY, added to every sprite's scale in updateLayout.
     */
    private var offsetY: Float = 0f

    /**
     * The atlas must already be set by the load callback, or the lateinit access throws.
     */
    fun createBolt(index: Int): BoltSprite {
        val body = TextureImage(
            atlas.findRegion("lightening_${NumberUtils.format(index)}")
        )
        return BoltSprite(body)
    }

    fun isAtlasLoaded(): Boolean = ::atlas.isInitialized

    /**
     * A bolt picture of the frame [index], as [createBolt].
     */
    fun create(index: Int): BoltSprite = createBolt(index)

    /**
     * The load of the bolt pictures, as [loadAtlasTexture].
     */
    fun loadTask(): TextureAtlasLoadTask = loadAtlasTexture()

    fun loadAtlasTexture(): TextureAtlasLoadTask {
        // Returns the existing task on repeat calls, so the atlas is requested only once.
        atlasLoader?.let { return it }

        return TextureAtlasLoadTask(
            checkNotNull(container.stage).renderer,
            "landscape/sky/lightening",
            2
        ).also {
            atlasLoader = it
            it.onFinishCallback = textureFinishListener
            it.start()
        }
    }

    override fun onActiveChanged(active: Boolean) {
        val events = landscapeVm().host.events
        if (active) {
            events.atlasReady.add(atlasReadyListener)
            events.boltFlash.add(boltFlashListener)
            events.boltFinish.add(boltFinishListener)
            events.boltState.add(boltStateListener)
            for (boltId in bolts.keys) {
                val body = bolts[boltId] ?: error("Required value was null.")
                if (body.parent != null) {
                    removeChild(body)
                }
            }
        } else {
            events.atlasReady.remove(atlasReadyListener)
            events.boltFlash.remove(boltFlashListener)
            events.boltFinish.remove(boltFinishListener)
            events.boltState.remove(boltStateListener)
        }
    }

    override fun updateLayout() {
        for (boltSprite in bolts.values) {
            // Example: a height of 200 gives s = 210, so a body 420 tall gets a scale of 0.5 plus
            // offsetY.
            val s = height + height * .05f
            val scale = s / boltSprite.body.height + offsetY
            boltSprite.scaleX = scale
            boltSprite.scaleY = scale
            boltSprite.y = -boltSprite.body.height * .1f
        }
    }

    private inner class AtlasReadyListener : EventListener<BoltEvent> {
        override fun onEvent(value: BoltEvent) {
            if (atlasLoader == null) {
                loadAtlasTexture()
            }
        }
    }

    private inner class BoltFlashListener : EventListener<BoltEvent> {
        override fun onEvent(value: BoltEvent) {
            if (atlasLoader == null) {
                return
            }

            val bolt = value.bolt
            val loader = atlasLoader ?: error("Required value was null.")
            // Skips the flash while the load is running or after it failed, so the atlas is not
            // read.
            if (loader.isRunning || loader.error != null) {
                return
            }

            var boltId = bolt.index
            // An index of -1 means no fixed frame, so the rotating counter picks one.
            if (boltId == -1) {
                boltId = nextIndex
            }
            val frameName = "lightening_${NumberUtils.format(boltId + 1)}"
            val image = TextureImage(atlas.findRegion(frameName))
            nextIndex++
            if (nextIndex == 7) {
                nextIndex = 0
            }
            val sprite = BoltSprite(image)

            val old = bolts[bolt.id]
            // A repeated id replaces the older sprite, which is detached first so it does not stay
            // on screen.
            if (old != null) {
                severe("LighteningBox.onBoltFlashStart(), boltToLightening map item is already reserved")
                if (old.parent != null) {
                    removeChild(old)
                }
            }
            bolts[bolt.id] = sprite
            addChild(sprite)
            // Places the image at column+1 halves of the width, minus half the image width; width
            // 400, column 0 and image width 60 give x = 170.
            sprite.x = width * (bolt.column + 1) / 2f - image.width / 2f
            offsetY = bolt.offsetY
            // offsetY is stored before the relayout, so the new scale applies to all sprites at
            // once.
            refreshLayout()
        }
    }

    private inner class BoltFinishListener : EventListener<BoltEvent> {
        override fun onEvent(value: BoltEvent) {
            if (atlasLoader == null) {
                return
            }

            val bolt = value.bolt
            val sprite = bolts[bolt.id]
            // Unknown ids are ignored; a known id is dropped from the map even if its sprite was
            // already detached.
            if (sprite != null) {
                if (sprite.parent != null) {
                    removeChild(sprite)
                } else {
                    severe("LighteningBox.onBoltFinish(), lightening parent not found, uin=${bolt.id}")
                }

                bolts.remove(bolt.id)
            }
        }
    }

    private inner class BoltStateListener : EventListener<BoltEvent> {
        override fun onEvent(value: BoltEvent) {
            if (atlasLoader == null) {
                return
            }
        }
    }

    private val textureFinishListener = object : Task.OnFinishListener {
        override fun onFinish(e: TaskEvent) {
            // On failure the atlas stays unset, and the loader's error makes later flash events
            // return early.
            val loader = atlasLoader ?: error("Required value was null.")
            if (loader.error == null) {
                atlas = loader.requireAtlas()
            } else {
                severe("LighteningBox texture load error...\n${loader.error}")
            }
        }
    }

    companion object
}
