/*
 * Sets up the cat as an Animal: skeleton, orange skin, scale, walking speed, a run ActorConfig and
 * timed run/walk transitions, plus a Fish it owns and disposes with itself. computeAnimDistance
 * gives the speed at animation progress alpha, and getAnimDuration measures stop animations with
 * the same speed and cutoff, so the two must change together. Scripts drive behaviour, and pose
 * changes run through CatChangePoseTask.
 */
package village.cat

import app.actions.Arena
import app.actions.RequestResult
import app.actions.ScriptArenaActor
import app.tasks.ScriptTask
import game.actor.ActorConfig
import game.actor.ActorTransition
import rs.core.p
import spine.actor.SpineSpeedConfig
import util.FrameNameGenerator
import village.Animal
import village.Pose
import kotlin.math.pow

class Cat(arena: Arena): Animal(arena){

    companion object {
        private val sitIdleFrames = FrameNameGenerator.generate("sit/idle_", 5, 1);

        private val sitTracksPath = "sit/tracks";

        private val sitTracksHeadPath = "$sitTracksPath/head";

        private val sitTracksTailPath = "$sitTracksPath/tail";

        private val lieRestIdleFrames = FrameNameGenerator.generate("lie/rest/idle_", 4, 1);

        fun getLieRestFrames() = this.lieRestIdleFrames;

        fun getSitFrames() = sitIdleFrames;
    }

    /**
     * Each cat owns one Fish on the same arena; doDispose disposes it.
     */
    val fish = Fish(arena);

    init {
        this.name = "cat";
        this.animalKind = "cat";
        this.baseFolder = "cat";
        this.setSkeletonFiles(arrayOf("cat.skel"));
        this.defaultAnimation = "walk/default";
        this.setSkin("orange");
        this.flipState = 2;
        this.scale = 0.32812497f;
        this.isShadowEnabled = true;
        this.moveSpeed = 60.0f;
        val config = ActorConfig();
        config.name = "run";
        config.scale = 6.7f;
        config.idleSprite = SpineSpeedConfig(19.26f * this.projectionScale);
        config.activeSprite = SpineSpeedConfig(203.7f * this.projectionScale);
        config.isActive = false;
        this.actorConfig = config;
        // Keyed by the (from, to) animation pair; each transition carries a speed scaled by
        // projectionScale and the animation that bridges the two states.
        this.transitions = mapOf(
                Pair("run", "walk") to ActorTransition(388.07f * this.projectionScale, "run/to_walk"),
                Pair("walk", "run") to ActorTransition(106.3f * this.projectionScale, "run/from_walk")
        )
        this.maxDistance = 400f;
        this.isDirectional = true;
    }

    var standStartTime = 0L;
    var sitStartTime = 0L;
    var lieStartTime = 0L;

    fun startSitting() {
        this.loadAsyncInternal {
            val script = CatWanderScript();
            script.startIdle();
            this.runScript(script)
        }
    }


    override fun computeAnimDistance(animationName: String, alpha: Float): Float {
        // Checked before the table below, so any name containing walk/tracks covers no ground,
        // even one that super would otherwise handle.
        if (animationName.contains("walk/tracks")) {
            return 0f;
        }
        val baseSpeed = this.moveSpeed * this.baseSpeed;
        // Each case maps progress alpha (0 to 1) to a speed: walk/start at alpha 0.25 gives half
        // of baseSpeed, run/stop moves at runDistance only for the first 30%, and walk/stop moves
        // at baseSpeed until 75%.
        return when (animationName) {
            "idle/turn_back_and_back" -> if (alpha > 0.8f) baseSpeed else 0f;
            // ease out: speed follows the square root of the progress
            "walk/start" -> baseSpeed * alpha.pow(0.5f);
            "run/stop" -> if (alpha < 0.3f) this.runDistance else 0f;
            "idle/shakes_off" -> if (alpha > 0.75f) baseSpeed else 0f;
            "walk/stop" -> if (alpha < 0.75f) baseSpeed else 0f;
            "run/to_walk" -> {
                // from run speed to walk speed along a smoothstep curve softened by a cube root
                val runSpeed = this.runDistance;
                // Worked: at alpha 0.5 the smoothstep is 0.5 and its cube root is about 0.794, so
                // speed is runSpeed plus 79% of the gap; alpha 0 gives runSpeed and alpha 1 gives
                // baseSpeed exactly.
                runSpeed + (baseSpeed - runSpeed) * (alpha * alpha * (3f - alpha * 2f)).pow(0.33333334f)
            }
            else -> super.computeAnimDistance(animationName, alpha);
        };
    }


    override fun acceptsScriptRequest(request: String): Boolean {
        val script = this.script;
        // The local copy lets the is-check smart-cast; with no script, or a script of another
        // type, every request is refused.
        return script is ScriptArenaActor && script.findActivity(request) == RequestResult.ACCEPT
    }

    override fun restoreDefaultSkin() {
        this.applySkin("orange");
        val config = this.defaultConfig;
        config.isActive = true;
        config.idleSprite = SpineSpeedConfig(22.2f * this.projectionScale, 24.3f * this.projectionScale);
        config.activeSprite = SpineSpeedConfig(37.1f * this.projectionScale);
    }

    override fun doDispose() {
        this.fish.dispose();
        p("Cat.doDispose(), isDisposed=${isDisposed}, script=${this.script}");
    }

    override fun createPoseAction(pose: Pose): ScriptTask = CatChangePoseTask(pose);

    // H12: the cat starts its life with its wander script, as startSitting does.
    override fun createStartScript(): script.Script = CatWanderScript().also { it.startIdle() }

    override fun getAnimDuration(animation: String): Float {
        if (animation == "walk/stop") {
            var newAnimationName = animation;
            // Falls back when the skeleton lacks walk/stop: first to walk/end_left, then to
            // walk/end_right if that is missing too; end_right itself is not checked.
            if (!this.skeleton.state.hasAnimation(newAnimationName)) {
                newAnimationName = "walk/end_left";
            }
            if (!this.skeleton.state.hasAnimation(newAnimationName)) {
                newAnimationName = "walk/end_right";
            }
            // The speed and the 0.75 cutoff match the walk/stop case of computeAnimDistance.
            return this.computeStopDuration(newAnimationName, this.moveSpeed * this.baseSpeed, 0.75f)
        } else if (animation == "run/stop") {
            var newAnimationName = animation;
            if (!this.skeleton.state.hasAnimation(newAnimationName)) {
                newAnimationName = "run/end_left";
            }
            if (!this.skeleton.state.hasAnimation(newAnimationName)) {
                newAnimationName = "run/end_right";
            }
            // Uses runDistance and 0.3, matching the run/stop case of computeAnimDistance.
            return this.computeStopDuration(newAnimationName, this.runDistance, 0.3f)

        } else {
            return super.getAnimDuration(animation);
        }
    }

    override fun applyAnimalSounds() {
        this.landscape.context.loadSounds("animal");
    }


}
