/*
 * Drives a photo session between grandpa and grandma, whose step builders take turns on a shared
 * counter. addPartnerSteps acts on even counter values and addGrandpaSteps on odd ones, and each
 * advances the counter by one. updateState rolls the pause, shoot and pose animation names that
 * both builders read. FlashAnim switches both actors' opacity from the shoot animation's flash
 * events. Once halfCounter reaches cycleLength, each side queues its closing animations and a
 * callback that clears its spine object and calls extractAI. The two photo tasks place their nodes
 * from poseCount and layer as randomizePose last set them.
 */
package app.pets.scenes

import geom.Angles
import village.grandma.Grandma
import village.grandma.GrandmaBase
import grandpa.GrandpaActor
import grandpa.GrandpaActor2
import landscape.Landscape
import names.NumberedNames
import node.ArenaNode
import picker.Picker
import picker.WeightedPicker
import random.Rand
import app.actions.ArenaTarget
import app.actions.ScriptArenaActor
import steps.PlayerStopTask
import target.SceneTarget
import tasks.AnimationTask
import tasks.ClearTask
import walk.WalkToTarget

/**
 * Grandpa takes photos of grandma while she poses.
 */
class PhotoScene(
    val grandpa: GrandpaActor,
    val grandma: Grandma,
) : SwingsBase(grandpa, grandma) {

    /**
     * Queued as a callback, so it runs after the preceding ClearTask. It plays the end and sweat
     * animations, then clears the spine object and calls extractAI.
     */
    private fun finishPhoto(p: ScriptArenaActor) {
        p.playAnimationAsync("photo/end")
        p.playAnimationAsync(Picker.pick(SWEAT_ANIMS) as String)
        p.spineObject.clear()
        p.extractAI()
    }

    private fun finishDance(p: ScriptArenaActor) {
        p.spineObject.clear()
        p.extractAI()
    }

    override fun resetRig() {
        // Sets both actors to NaN opacity, the same value FlashAnim writes on flash_off.
        grandpa.setOpacity(Float.NaN)
        grandma.setOpacity(Float.NaN)
    }

    /**
     * halfCounter 0 opens with photo/start, and from cycleLength on the session closes. Every turn
     * in between queues an optional pause, then a FlashAnim for animNameShoot.
     */
    override fun addGrandpaSteps(s: ScriptArenaActor) {
        require(s is GrandpaActor2)

        if (counter % 2 == 0) {
            return
        }

        advanceCounter(counter + 1)
        if (halfCounter == 0) {
            s.addTask(ClearTask())
            s.playAnimationAsync("photo/start")
            return
        }

        if (halfCounter >= cycleLength) {
            s.addTask(ClearTask())
            s.queueCallback { finishPhoto(s) }
            return
        }

        // animNamePause is read here only when pausing is true, and updateState assigns the two
        // together.
        if (pausing) {
            s.addTask(ClearTask())
            s.playAnimationAsync(animNamePause)
        }

        s.addTask(ClearTask())
        // animNameShoot is lateinit, so updateState must have run before the first turn past
        // halfCounter 0, or this read throws.
        s.addTask(FlashAnim(animNameShoot))
    }

    override fun addPartnerSteps(s: ScriptArenaActor) {
        require(s is GrandmaBase)

        if (counter % 2 != 0) {
            return
        }

        advanceCounter(counter + 1)

        // Grandma's opening turn only clears her tasks.
        if (halfCounter == 0) {
            s.addTask(ClearTask())
            return
        }

        // Grandma closes with the happy dance start, default and end, and finishDance runs once
        // they are queued.
        if (halfCounter >= cycleLength) {
            s.addTask(ClearTask())
            s.playAnimationAsync("dance/happy/start")
            s.playAnimationAsync("dance/happy/default")
            s.playAnimationAsync("dance/happy/end")
            s.queueCallback { finishDance(s) }
            return
        }

        if (pausing) {
            s.addTask(ClearTask())
            s.playAnimationAsync(animNamePause)
        }

        s.addTask(ClearTask())
        s.playAnimationAsync(animNamePose)
    }

    override fun updateState() {
        // There is no pause on the first turns: halfCounter must exceed 1 before a 0.5 draw
        // decides.
        pausing = halfCounter > 1 && Rand.shared.nextFloat() < 0.5f
        val pauseAnimNum = if (pausing) {
            val index = Rand.shared.nextInt(PHOTO_PAUSE_ANIMS.size)
            animNamePause = PHOTO_PAUSE_ANIMS[index]
            index
        } else {
            -1
        }

        animNameShoot = Picker.pick(PHOTO_POSE_ANIMS) as String
        animNamePose = Picker.pick(PHOTO_POSE_ANIMS) as String
        // Pause index 3 limits the pose to entry 3 or 4 of PHOTO_POSE_ANIMS by one nextBoolean.
        // Any other index, or -1, keeps the free pick.
        if (pauseAnimNum == 3) {
            animNamePose = if (Rand.shared.nextBoolean()) {
                PHOTO_POSE_ANIMS[3]
            } else {
                PHOTO_POSE_ANIMS[4]
            }
        }

        // At most one fatality per scene instance, since nothing shown resets fatalityShown; it
        // overrides both the shoot and pose names.
        if (!fatalityShown && Rand.shared.nextFloat() < 0.1f) {
            fatalityShown = true
            animNameShoot = "photo/fatality"
            animNamePose = "photo/fatality"
        }
    }

    val animPrefix = "photo"
    /**
     * Fixed once per instance; the session closes on the first turn whose halfCounter reaches it.
     */
    private val cycleLength = Rand.shared.nextInt(10, 20)
    private var fatalityShown = false
    private var pausing = false
    private lateinit var animNamePause: String
    private lateinit var animNameShoot: String
    private lateinit var animNamePose: String
    /**
     * Holds 1 or 2 and is set only by randomizePose. It feeds both photo tasks' direction and
     * grandma's x offset.
     */
    var poseCount = 2
        private set

    private var layer = Landscape.SceneLayer.ABOVE_ROAD

    inner class FlashAnim(private val animName: String) : AnimationTask(animName) {

        init {
            onEvent { name -> onAnimEvent(name) }
        }

        /**
         * Ignores repeated events, so opacity is only written when the flash state actually
         * changes.
         */
        private var flashOn = false

        private fun onAnimEvent(name: String) {
            if (name == "flash_on") {
                setFlash(true)
            }

            if (name == "flash_off") {
                setFlash(false)
            }
        }

        private fun setFlash(on: Boolean) {
            if (flashOn == on) {
                return
            }

            flashOn = on
            // Grandma copies grandpa's resulting opacity so the two change together.
            grandpa.setOpacity(if (on) 1.0f else Float.NaN)
            grandma.setOpacity(grandpa.getOpacity())
        }
    }

    /**
     * Reads poseCount and layer in init, so randomizePose must run before construction for its
     * values to apply. The x offset is Angles.scaleFor(poseCount) times 200.
     */
    inner class GrandmaPhotoTask : ArenaTarget() {
        init {
            setDirection(Angles.directionFor(poseCount))
            setNodeId(layerZOffset())
            setXOffset(Angles.scaleFor(poseCount) * 200f)
            setIgnoreBounds(true)
        }

        override fun createDefaultNode(): ArenaNode {
            return object : GrandmaBase("grandma-photo") {

                override fun acceptsBaseAnim(baseAnim: String): Boolean {
                    return false
                }

                /**
                 * If both the script animations and grandpa have the photo animation, grandma
                 * stays put and idles only while grandpa's current animation is photo. Otherwise
                 * she walks to a scene target that ignores bounds and stops.
                 */
                override fun doStart() {
                    if (scriptAnimations.hasAnimation(this@PhotoScene.animPrefix) &&
                        this@PhotoScene.grandpa.hasAnimation(this@PhotoScene.animPrefix)
                    ) {
                        if (this@PhotoScene.grandpa.currentAnimation == this@PhotoScene.animPrefix) {
                            playAnimationAsync("idle/0")
                        }
                        return
                    }

                    addWalkTo(WalkToTarget(SceneTarget().apply { setIgnoreBounds(true) }))
                    addTask(PlayerStopTask())
                }

                override fun doFinish() {
                    scriptAnimations.stop()
                }
            }
        }
    }

    inner class GrandpaPhotoTask : ArenaTarget() {
        init {
            setNodeId(layerZOffset())
            setDirection(poseCount)
            setIgnoreBounds(true)
        }

        override fun createDefaultNode(): ArenaNode {
            return object : GrandpaActor2("grandpa-photo") {

                override fun acceptsBaseAnim(baseAnim: String): Boolean {
                    return false
                }

                /**
                 * Makes the same check as grandma's doStart, but against this node's own
                 * animations. It plays scratch_head now when photo is current, or else queues
                 * scheduleScratch. Without the animation, it walks to the scene target and stops.
                 */
                override fun doStart() {
                    if (scriptAnimations.hasAnimation(this@PhotoScene.animPrefix) &&
                        animations.hasAnimation(this@PhotoScene.animPrefix)
                    ) {
                        if (animations.currentAnimation == this@PhotoScene.animPrefix) {
                            playAnimationAsync("mini_scene/scratch_head")
                        } else {
                            queueCallback { startScratchAfterHit(this@PhotoScene) }
                        }
                        return
                    }

                    addWalkTo(WalkToTarget(SceneTarget().apply { setIgnoreBounds(true) }))
                    addTask(PlayerStopTask())
                }

                private fun startScratchAfterHit(photo: PhotoScene) {
                    scheduleScratch(photo)
                }

                override fun doFinish() {
                    this.grandpa.stop()
                }
            }
        }
    }

    /**
     * TREE maps to node id 51; ABOVE_ROAD and any other layer map to 0.
     */
    private fun layerZOffset(): Int {
        return when (layer) {
            Landscape.SceneLayer.ABOVE_ROAD -> 0
            Landscape.SceneLayer.TREE -> 51
            else -> 0
        }
    }

    /**
     * Rerolls poseCount 50/50 and picks the layer with weights 0.5 for ABOVE_ROAD and 0.4 for
     * TREE. Tasks already built keep the values they read.
     */
    fun randomizePose() {
        poseCount = if (Rand.shared.nextBoolean()) 1 else 2
        val r = WeightedPicker(
            0.5f to Landscape.SceneLayer.ABOVE_ROAD,
            0.4f to Landscape.SceneLayer.TREE,
        )
        layer = r.pick() as Landscape.SceneLayer
    }

    companion object {
        private val PHOTO_POSE_ANIMS = NumberedNames.numbered("photo/pose_", 6, 1)
        private val PHOTO_PAUSE_ANIMS = NumberedNames.numbered("photo/pause_", 4, 1)
        private val SWEAT_ANIMS = arrayOf("mini_scene/sweat")
    }
}
