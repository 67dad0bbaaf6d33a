/*
 * Runs grandpa's winter snowman-building scene. If the snowman is already visible and flag 2 is
 * unset, the scene counts it as built and ends at once. Otherwise it hides the snowman, cancels
 * its script and brings grandpa beside location 8, either by spawning him there or by walking him
 * in. It then marks the snowman as being built, waits for it to load and plays three parts in step
 * on grandpa and snowman. The last part records the build. onExit clears the being-built flag if
 * the scene left early and hides the snowman on abort.
 */
package grandpa

import geom.Vector2
import game.skate.WalkAnimations
import movement.StandAction
import movement.WalkToAction
import app.actions.FinishAction
import tasks.ActorTask

class GrandpaSnowmanScene: GrandpaActor2("grandpa_snowman") {
    private var snowmanBuilt = false

    inner class SnowmanPartAction(private val animId: String) : ActorTask() {
        private val actionName = "action($animId)"

        override fun onStart() {
            // Velocity is zeroed on all three axes so grandpa stands still while building.
            val velocity = applyDirection().getVelocity()
            velocity.getData()[0] = 0f
            velocity.getData()[1] = 0f
            velocity.getData()[2] = 0f
            val track0 = getArenaActor().setAnimation(0, "snowman/$animId")
            track0.setTimeScale(getOwner().getTimeScale())
            val config = getDefaultConfig()
            // The snowman goes at location 8 offset by +90 on X and −80 on Z. For a location of
            // (0, 300) it lands at X 90, Z 220.
            val at = config.getLocation(8).getPosition()
            val snowman = getSnowmanInstance()
            snowman.setVisible(true)
            snowman.setScale(getActor().getScale())
            snowman.setWorldX(at.getData()[0] + 90f)
            snowman.setWorldZ(at.getData()[1] + -80f)
            snowman.setDirection(getActor().getDirection())
            getSnowmanSpineInstance().setUseCulling(false)

            // Both animations use the owner's time scale, so grandpa and snowman stay in step.
            val track1 = getSnowmanInstance().setAnimation(0, animId)
            track1.setTimeScale(getOwner().getTimeScale())
        }

        override fun onUpdate(e: Float) {
            finishOnTrackEnd(0, e) { onActionEnd(this) }
        }

        private fun onActionEnd(a: SnowmanPartAction) {
            // Only part_3 completes the build: grandpa faces direction 2, the being-built flag is
            // cleared and the build timestamp is stored in the village records.
            if (a.animId == "part_3") {
                a.finishBuild()
            }
        }

        private fun finishBuild() {
            setDirection(2)
            snowmanBuilt = true
            activateActor().getCharacters().getSnowman().setBeingBuilt(false)
            dragonVillageData().getRecords().setGmtTimestamp("snowman_build_timestamp")
        }

        override fun getName(): String = actionName
    }

    inner class WaitAttachmentsAction : ActorTask() {
        private val animationName = "waitAttachments"

        override fun onUpdate(e: Float) {
            // The task keeps running until the snowman reports loaded. Its spine object must be
            // loaded by then, or check throws.
            if (!getSnowmanInstance().isLoaded()) return
            check(getSnowmanInstance().getSpineObject().isLoaded())
            complete()
        }

        override fun getName(): String = animationName
    }


    override fun isReadyToRun(): Boolean {
        return !getWeather().hasPrecipitation() && getSeasonId() == "winter"
    }

    override fun onThinkIdle() {
        // Once the queued sequence is used up, the scene finishes.
        add(FinishAction())
    }

    override fun onInitialize() {
        super.onInitialize()
        getSnowmanInstance().load()
    }

    override fun onExit() {
        // Leaving mid-build clears the flag, and an aborted scene also hides the half-built
        // snowman.
        if (activateActor().getCharacters().getSnowman().isBeingBuilt()) {
            if (aborted) {
                activateActor().getCharacters().getSnowman().setVisible(false)
            }
            activateActor().getCharacters().getSnowman().setBeingBuilt(false)
        }
    }

    override fun onEnter() {
        // A visible snowman without flag 2 counts as built. With flag 2 it is hidden and rebuilt.
        if (getSnowmanInstance().isVisible()) {
            if (!hasFlag(2)) {
                snowmanBuilt = true
                finishScript()
                return
            }
            getSnowmanInstance().setVisible(false)
        }

        val snowmanScript = getSnowmanInstance().getScript()
        snowmanScript?.cancel()

        val startPos = Vector2(100f, -81f)
        if (hasFlag(1)) {
            spawnAtOffset(8, startPos)
            setDirection(2)
        } else {
            prepareWalk()
            if (getGrandpaSprite().isActive() && !getHuman().hasCarryItem()) {
                add(StretchAction())
            }

            add(WalkToAction(8, startPos).apply {
                setPrecise(true)
            })
            add(WalkAnimations.WalkAction(2))
        }

        // Marks the snowman as being built and puts grandpa just in front of it
        addCallback {
            activateActor().getCharacters().getSnowman().setBeingBuilt(true)
            // Grandpa's Z is the snowman's Z minus 1, for example 219 against 220.
            getArenaActor().setWorldZ(getDefaultConfig().getLocation(8).getPosition().getData()[1] + -80f - 1)
        }

        add(WaitAttachmentsAction())

        add(SnowmanPartAction("part_1"))

        add(SnowmanPartAction("part_2"))

        add(SnowmanPartAction("part_3"))

        add(WalkToAction(2))

        add(StandAction())

        add(createExitAction())

        add(FinishAction())
        // Culling is disabled here, and on the snowman's spine object in SnowmanPartAction.
        spineObject.setUseCulling(false)
    }

    private fun getSnowmanInstance() = activateActor().getCharacters().getSnowman()
    private fun getSnowmanSpineInstance() = getSnowmanInstance().getSpineObject()

    companion object
}
