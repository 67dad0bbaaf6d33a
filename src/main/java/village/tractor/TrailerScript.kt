/*
 * Drives one tractor pass across the village arena, optionally towing a cistern, a trailer, a
 * market trailer or the pig cart, as chosen by variant. onActivate rolls location, direction,
 * speed and variant through updateVariant, picks the towed skin, places the tractor, and starts
 * the loop script, engine sound, lights and a sticky road task. onInitialize builds the towed
 * actor for variants 1 to 3 from whatever variant is set at that moment, and finishes its setup
 * once its assets load. onUpdate keeps the towed actor and cart behind the tractor each tick.
 * onDispose releases all of it.
 */
package village.tractor

import app.actions.ArenaActor
import app.actions.ArenaLocations
import app.actions.FinishAction
import village.tractor.VehicleScript as ScriptArenaActor
import app.actions.ScriptHelper
import color.ColorUtils
import app.commands.LoopScript
import app.commands.SceneState
import app.core.DepthMath
import geom.Vector2 as ScaleValue
import app.location.LocationData
import app.location.LocationData.LocationType
import pig.PigActor
import app.pig.scene.PigTractorSkiScript
import app.random.Chooser
import app.random.WeightedList
import yo.lib.mp.gl.landscape.context.Culture as Region
import village.VillageArena
import sound.Sound
import app.sound.SoundLibrary
import app.tasks.Command
import text.NumberedNames as SkinPrefixes
import kotlin.random.Random
import spine.actor.AnimationConfig
import spine.actor.SpineActor
import rs.lib.mp.spine.CppSpineCompositeSkin
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

class TrailerScript : ScriptArenaActor("tractor") {

    companion object {

        /**
         * Skin names for variant 3; onActivate picks one at random.
         */
        private val MARKETPLACES = arrayOf("yandex", "wb", "ozon")
        private val SKIN_PREFIXES = SkinPrefixes.numbered("default_", 3, 1)
        /**
         * With weights 3, 1 and 1, the first prefix is picked most often each time
         * playTrailerAnimation runs.
         */
        private val TRAILER_ANIMATIONS = WeightedList(arrayOf(
            3f to SKIN_PREFIXES[0],
            1f to SKIN_PREFIXES[1],
            1f to SKIN_PREFIXES[2],
        ))

        /**
         * Runs after the cistern assets load. It matches the cart shadow to the arena, applies the
         * skin chosen in onActivate, loops move, and scales Text_base on x by the tractor's
         * direction sign.
         */
        private fun setupCistern(trailer: ArenaActor, script: TrailerScript) {
            trailer.getSpine().setSlotColor4("shadow_cart", script.getActorRuntime().getShadowColor())
            trailer.setSkin(script.skinName)
            trailer.getSpine().setAnimation(0, "move", true, false)
            trailer.getSpine().setBoneScale("Text_base", ScaleValue(script.getTractor().getDirectionSign(), 1f))
            script.getStageContainer().addChild(trailer)
            trailer.setVisible(true)
        }

        private fun setupTrailer(trailer: ArenaActor, script: TrailerScript) {
            trailer.getSpine().setSlotColor4("shadow_cart2", script.getActorRuntime().getShadowColor())
            trailer.getSpine().setAnimation(0, "move", true, false)
            script.getStageContainer().addChild(trailer)
            trailer.setVisible(true)
        }

        /**
         * Runs after the market trailer loads. It composes the marketplace skin with a season dirt
         * skin, starts the first trailer animation, and then shows the actor.
         */
        private fun setupMarketTrailer(trailer: ArenaActor, script: TrailerScript) {
            trailer.getSpine().setSlotColor4("shadow_cart", script.getActorRuntime().getShadowColor())
            val skeleton = trailer.getSpine().getSkeleton()
            val skin = CppSpineCompositeSkin("current")
            val skin1 = requireNotNull(skeleton.findSkin(script.skinName))
            skin.addSkin(skin1)
            val skin2 = requireNotNull(
                skeleton.findSkin(
                    if (script.getViewContext().getContext().getSeasonInfo().getSeasonId() == "winter") "dirt/snow" else "dirt/summer"
                )
            )
            skin.addSkin(skin2)
            // If the spine is already disposed, the new skin is destroyed and check throws
            // IllegalStateException before the skeleton is touched.
            if (trailer.getSpine().isDisposed()) skin.destroy()
            check(!trailer.getSpine().isDisposed())
            skeleton.setSkin(skin)
            // Handing the skin to setCompositeSkin makes this script its owner, so onDispose
            // destroys it.
            script.setCompositeSkin(skin)
            script.playTrailerAnimation(trailer)
            // Direction 1 adds a looping flip_track on track 1 at the script speed.
            if (script.getTractor().getDirection() == 1) {
                trailer.playTrack(1, "flip_track", true, timeScale = script.speed3)
            }
            script.getStageContainer().addChild(trailer)
            trailer.setVisible(true)
        }

        private fun playTrailerAnimationDeferred(script: TrailerScript, trailer: ArenaActor) {
            script.playTrailerAnimation(trailer)
        }

        private fun onAnimationEvent(
            trailer: ArenaActor,
            script: TrailerScript,
            state: SpineAnimationState,
            trackIndex: Int,
            entry: SpineTrackEntry,
            type: String,
        ) {
            // Only events reported for track index 3 trigger a new pick. Posting to the thread
            // controller runs playTrailerAnimation after the listener call returns rather than
            // inside it.
            if (trackIndex == 3) {
                trailer.getThreadController().post {
                    playTrailerAnimationDeferred(script, trailer)
                }
            }
        }
    }

    /**
     * lateinit and assigned only in onActivate; updateSoundLoop and onDispose throw
     * UninitializedPropertyAccessException if they run before it.
     */
    private lateinit var soundLoop: Sound
    private var trailer: SpineActor? = null
    /**
     * Elapsed time after which the next pig sound may play; zero lets the first one play at once.
     */
    private var nextPigSoundTime = 0L
    private var trackEntry: SpineTrackEntry? = null
    private var compositeSkin: CppSpineCompositeSkin? = null
    /**
     * none() and -1 mark location and variant as not chosen yet; calling setVariant before
     * activation fixes the variant.
     */
    private var location: ArenaLocations.Id = ArenaLocations.Id.none()
    private var variant = -1
    private var skinName = ""
    private var speed3 = 1f

    /**
     * The cast throws ClassCastException if the runtime is not a VillageArena.
     */
    fun getArena(): VillageArena = getActorRuntime() as VillageArena

    fun getRegion(): Region = getViewContext().getContext().getLocationManager().getRegion()

    fun getLocation(): LocationData = getArena().getLocationRegistry().find(this.location)

    private fun getCart(): PigActor = getArena().getPig()

    private fun getTractor(): Tractor = getActor() as Tractor

    private fun getLocationLength(): Float = getLocation().getLength()

    /**
     * Location and variant are rolled only while unset, so values set beforehand survive.
     * Direction, speed and driver are rolled on every call.
     */
    private fun updateVariant() {
        if (this.location == ArenaLocations.Id.none()) {
            this.location = WeightedList(
                arrayOf(
                    0.3f to LocationType.BACKYARD,
                    0.9f to LocationType.ROAD,
                )
            ).pick()
        }
        val rnd = Random
        getTractor().setDirection(if (rnd.nextBoolean()) 1 else 2)
        // speed3 falls in [0.5, 1.5); variant 3 overrides it with 0.7 and variant 2 with a value
        // in [1, 1.5).
        speed3 = rnd.nextFloat() * 1f + 0.5f
        if (this.variant == -1) {
            val possibleVariants = mutableListOf(0, 1)
            // Variant 3 joins the pool only in the RUSSIA region. Variants 2 and 4 are never
            // rolled here and only come from setVariant.
            if (getRegion() == Region.RUSSIA) {
                possibleVariants.add(3)
            }
            this.variant = Chooser.pick(possibleVariants.toTypedArray())
        }
        val s = variant
        if (s == 3) {
            speed3 = 0.7f
        } else if (s == 2) {
            speed3 = (rnd.nextFloat()) * 0.5f + 1f
        }
        // About one run in ten gets the pig driver, except under variant 4.
        getTractor().setDriverSkin(if (variant != 4 && rnd.nextFloat() < 0.1f) "man/pig" else "man/blue")
    }

    /**
     * The identity guard keeps the skin being set from being destroyed. Otherwise the previous
     * skin is freed before it is replaced, and passing null only frees it.
     */
    private fun setCompositeSkin(skin: CppSpineCompositeSkin?) {
        if (compositeSkin == skin) return
        compositeSkin?.destroy()
        compositeSkin = skin
    }

    private fun updateSoundLoop() {
        // The engine sound is enabled only while the script is audible; it is refreshed after
        // activation and on each visibility change.
        soundLoop.setEnabled(this.isAudible())
    }

    override fun onThinkIdle() {
        runScript(FinishAction())
    }

    /**
     * Every track of the tractor plays at the rolled speed3.
     */
    override fun getAnimationSpeed(i: Int, name: String): Float = speed3

    /**
     * There is one addition like a cistern, and trailer
     */
    override fun onInitialize() {
        super.onInitialize()
        // Variant 0 or any unlisted value creates no towed actor, leaving trailer null, so
        // onUpdate and onDispose skip it.
        when (this.variant) {
            1 -> {
                val g: ArenaActor = ArenaActor(getArena()).apply {
                    setLevelId("tractor")
                    setActorId("cistern")
                    setJsons(arrayOf("cistern.skel"))
                    setDefaultAnimationName("move")
                    setScale(this@TrailerScript.getActor().getScale())
                }
                trailer = g
                g.loadAsyncInternal { setupCistern(g, this) }
            }

            2 -> {
                val g: ArenaActor = ArenaActor(getArena()).apply {
                    setLevelId("tractor")
                    setActorId("trailer")
                    setJsons(arrayOf("trailer.skel"))
                    setDefaultAnimationName("move")
                    setScale(this@TrailerScript.getActor().getScale())
                }
                trailer = g
                g.loadAsyncInternal { setupTrailer(g, this) }
            }

            3 -> {
                val g: ArenaActor = ArenaActor(getArena()).apply {
                    setLevelId("tractor")
                    setActorId("market_trailer")
                    setJsons(arrayOf("market_trailer.skel"))
                    setDefaultAnimationName(SKIN_PREFIXES[0])
                    setScale(this@TrailerScript.getActor().getScale())
                }
                trailer = g
                g.loadAsyncInternal { setupMarketTrailer(g, this) }
            }
        }
    }

    override fun onCommandQueued(v: Command) {
        super.onCommandQueued(v)
        // Each queued command puts the lights animation on track 1.
        getAnimationPlayer().setTrack(1, AnimationConfig("lights"))
    }

    override fun onDispose() {
        this.getTractor().resetState()
        // The listener is detached before the entry is stopped, so onAnimationEvent no longer
        // fires for it. setCompositeSkin(null) then frees the market trailer skin.
        trackEntry?.removeListener()
        trackEntry?.stop()
        trackEntry = null
        setCompositeSkin(null)
        trailer?.dispose()
        this.soundLoop.stop()
        getAnimationController().cancel("beware_road")
        // Only variant 4 activated the cart in onActivate, so only it resets the cart's script.
        if (this.variant == 4) {
            getCart().resetScript()
        }
    }

    override fun onVisibilityChanged(z: Boolean) {
        this.updateSoundLoop()
    }

    fun playTrailerAnimation(trailer: ArenaActor) {
        var animation = TRAILER_ANIMATIONS.pick()
        // Sometimes crash once the tractor is past the point 400 before its path end
        if (this.location != LocationType.BACKYARD && Random.nextFloat() < 0.25f) {
            // For example, with path end X 2000 and sign 1, crashX is 1600. A tractor at X 1700
            // gives (1700 - 1600) * 1 = 100 > 0, so it plays crash.
            val crashX: Float = getTractor().findPathEnd().getX() - getTractor().getDirectionSign() * 400f
            if ((getTractor().getWorldX() - crashX) * getTractor().getDirectionSign() > 0f) {
                animation = "crash"
            }
        }
        // Detaching the previous entry's listener leaves only the newest entry able to schedule
        // the next pick.
        trackEntry?.removeListener()
        val entry = trailer.playTrack(0, animation, timeScale = speed3)
        entry.setListener { state, trackIndex, eventEntry, type ->
            onAnimationEvent(trailer, this, state, trackIndex, eventEntry, type)
        }
        this.trackEntry = entry
    }

    override fun onActivate() {
        updateVariant()
        this.getTractor().setAnimation2("default_big_dirt")
        // Max speed scales with the rolled speed; for example, 0.8 gives 400.
        this.getTractor().setMaxSpeed(speed3 * 500f)
        this.getTractor().setMoving(true)
        stopActor()
        when (this.variant) {
            1 -> {
                this.skinName = (
                    if (this.getRegion() == Region.WEST || this.getViewContext().getContext().getOptions().getContent().isNeutral()) {
                        listOf("Cistern_2")
                    } else {
                        val result1 = mutableListOf("Cistern_3", "Cistern_2")
                        if (this.getSceneName() == "summer") {
                            result1.add("Cistern_1")
                        }
                        result1
                    }
                    ).random(Random)
            }

            3 -> this.skinName = MARKETPLACES.random(Random)
            4 -> {
                // Variant 4 requires the cart to be loaded and inactive, otherwise check throws
                // IllegalStateException. The cart then gets a ski script at the same speed.
                check(this.getCart().isLoaded())
                check(!this.getCart().isActive())
                this.getCart().activateActor()
                getCart().runScript(
                    PigTractorSkiScript().apply {
                        setSpeed2(this@TrailerScript.speed3)
                    }
                )
            }

            else -> {}
        }
        // World Z starts at the location length and X at the depth edge. Night moves X a further
        // 400 against the depth sign, and a missing flag 1 moves it a further 1000, so with both
        // it starts 1400 back.
        this.getActor().setWorldZ(this.getLocationLength())
        this.getActor().setWorldX(
            getArenaActor().computeWorldX(DepthMath.edge(this.getDepthValue()))
        )
        if (this.getLandscapeView().getLight().night.getValue()) {
            this.getActor().setWorldX(this.getActor().getWorldX() - DepthMath.sign(this.getDepthValue()) * 400f)
        }
        if (!this.hasFlag(1)) {
            this.getActor().setWorldX(this.getActor().getWorldX() - DepthMath.sign(this.getDepthValue()) * 1000f)
        }
        this.getArenaActor().setFadeDistance(1000f)
        this.runScript(
            LoopScript().apply {
                this.setLooping(true)
            }
        )
        this.soundLoop = SoundLibrary.loadSound(getViewContext().getContext().sounds, "village/village_tractor_loop.ogg")
        this.soundLoop.play()
        this.updateSoundLoop()
        // Light slots start with a zero colour transform; onUpdate raises them to 0.75 when the
        // lights are on.
        Tractor.LIGHT_SLOTS.forEach { slot ->
            this.getSpineObject().setSlotColorTransform(slot, ColorUtils.colorTransform(0f), true)
        }
        // The sticky beware_road task is cancelled by the same name in onDispose.
        getAnimationController().addTask(ScriptHelper.Task("beware_road", this, sticky = true))
    }

    override fun onUpdate(l: Long) {
        if (getArenaActor().isActive()) {
            // Lights follow the night flag only while the current command is a SceneState.
            val isCommandPlaying = getCommandProcessor().getCurrent() is SceneState
            if (isCommandPlaying) {
                getTractor().setLightsOn(getLandscapeView().getLight().night.getValue())
                getTractor().updateLightSlots()
                val slotColorTransform = if (getTractor().isLightsOn()) {
                    ColorUtils.colorTransform(0.75f)
                } else {
                    ColorUtils.colorTransform(0f)
                }
                val skeletonActor = this.getSpineObject()
                Tractor.LIGHT_SLOTS.forEach { slot ->
                    skeletonActor.setSlotColorTransform(slot, slotColorTransform, false)
                }
            }

            // The towed actor sits 130 units behind the tractor and one unit further in Z. For
            // example, tractor X 500 with direction sign -1 puts it at 630.
            trailer?.let {
                it.setDirection(getActor().getDirection())
                it.setWorldX(
                    getActor().getWorldX() - getActor().getDirectionSign() * 130f
                )
                it.setWorldY(getActor().getWorldY())
                it.setWorldZ(getActor().getWorldZ() + 1f)
            }
            if (this.variant == 4) {
                getCart().setDirection(this.getActor().getDirection())
                // The cart sits further back than the towed actor, by a distance that grows with
                // the arena scale factor.
                getCart().setWorldX(
                    getActor().getWorldX() + getActor().getDirectionSign() * (-130f - getArenaActor().getScaleFactor() * 2472.4263f)
                )
                getCart().setWorldZ(getActor().getWorldZ() + 1f)
            }
            // In the backyard the stereo volume call gets factor 3; everywhere else it gets 1.
            this.getActorStates().applyStereoVolume(
                this.soundLoop,
                if (this.location == LocationType.BACKYARD) 3f else 1f
            )
            if (this.getTractor().getDriverSkin() == "man/pig" && this.getElapsedTime() > this.nextPigSoundTime) {
                val rnd = Random
                // Picks pig1.ogg to pig5.ogg, then waits 1000 to 2999 of elapsed time before the
                // next one.
                val n = rnd.nextInt(5) + 1
                this.getActorStates().playPath("pig$n.ogg", volume = 1f)
                this.nextPigSoundTime = this.getElapsedTime() + rnd.nextLong(1000L, 3000L)
            }
        }
    }

    /**
     * This has effect only before updateVariant and onInitialize read it, since updateVariant
     * keeps any value other than -1.
     */
    fun setVariant(variant: Int) {
        this.variant = variant
    }

}
