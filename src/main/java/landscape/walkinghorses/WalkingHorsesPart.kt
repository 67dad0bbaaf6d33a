/*
 * Runs a landscape layer that loads two animal atlases, wraps each in a HorseSource and spawns
 * walking horse parts over a list of areas. createContent builds the atlas tasks. createLoadTask,
 * in static or preload mode only, loads both sources up front. doInit copies whatever sources are
 * ready into roleSources, and otherwise schedules a delayed load of one random role.
 * loadHorseSources is the single loading path: it reuses a cached source, or waits for the atlas
 * task and then requests its atlas before building the source, while updateSpawnTimer decides when
 * walkTimer adds the next horse.
 */
package landscape.walkinghorses

import app.horse.HorseActor
import app.landscape.tasks.AbstractLandscapeTask
import platform.BuildFlags
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta as ContextDelta
import features.FeatureToggles
import logging.AppLogger
import movieclip.HorseSource
import random.RandomSource
import rs.core.event.EventListener
import rs.core.severe
import rs.core.task.ManualTask as CompletableTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureResolution
import timing.Timer
import random.RandomUtil

/**
 * Children of this task are WalkingHorsePart instances; several methods cast children to that type
 * and use children.size as the live horse count.
 */
class WalkingHorsesPart(
    name: String,
    landscapeId: String? = null
) : AbstractLandscapeTask(name) {
    /**
     * Overwritten to 1000 by the init block; each new horse part copies it in addHorsePart.
     */
    var priority: Float = 0f
    /**
     * Sources actually used for spawning, indexed by role 0 or 1, filled from horseSources in
     * doInit or later by vectorSourceCallback; hasHorseSource checks for at least one non-null
     * entry.
     */
    private var roleSources = arrayOfNulls<HorseSource>(2)
    /**
     * Role picked in doInit for late loading; -1 means nothing is pending, and
     * vectorSourceCallback resets it to -1 after storing the source.
     */
    private var roleToPreload: Int = -1
    /**
     * Count of role-1 horses ever created, never decreased; while it is exactly 1, chooseHorsePart
     * takes role 0 whenever that source exists.
     */
    private var marfaCount: Int = 0
    /**
     * Count of role-0 horses ever created; the horse that makes it 2 gets a different name and
     * color.
     */
    private var millieCount: Int = 0
    /**
     * Number of preload callbacks received; reaching 2 completes rolesLoadedTask even when a
     * callback carried a null source.
     */
    private var loadedCount: Int = 0
    private lateinit var rolesLoadedTask: CompletableTask
    /**
     * One atlas task and one loaded source per role index, created in createAtlasTasks;
     * horseSources entries are set by AtlasLoadedListener.
     */
    private lateinit var horseAtlasTasks: Array<TextureAtlasLoadTask?>
    private lateinit var horseSources: Array<HorseSource?>
    private val ignitePreloadTimer = Timer(1000L, 1)
    /**
     * Fires the next spawn; its delay and running state are managed only by updateSpawnTimer and
     * doPlay.
     */
    private val walkTimer = Timer(1000L, 1)

    lateinit var areas: ArrayList<Area>
    var horseScale: Float = 1f

    private val roleLoadedCallback =
        object : HorseSource.Callback {
            override fun onReady(source: HorseSource?) {
                loadedCount++
                if (loadedCount == 2) {
                    rolesLoadedTask.done()
                }
            }
        }

    init {
        priority = 1000.0f
    }

    private val ignitePreloadListener =
        object : EventListener<Timer> {
            // Starts the delayed load of the role picked in doInit, with vectorSourceCallback
            // receiving the result.
            override fun onEvent(value: Timer) {
                if (roleToPreload == -1) {
                    severe("WalkingHorsesPart.tickIgnitePreload(), myRoleToPreload is -1, skipped")
                } else {
                    loadHorseSources(roleToPreload, vectorSourceCallback)
                }
            }
        }

    private val vectorSourceCallback =
        object : HorseSource.Callback {
            override fun onReady(source: HorseSource?) {
                // A load that finishes after disposal, or fails, leaves roleSources unchanged.
                if (isDisposed || source == null) {
                    return
                }
                if (roleToPreload == -1) {
                    severe("WalkingHorsesPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped")
                } else {
                    roleSources[roleToPreload] = source
                    roleToPreload = -1
                    // Rechecks the spawn timer now that a source exists, so the first horse can be
                    // scheduled.
                    if (isNotWinter()) {
                        updateSpawnTimer()
                    }
                }
            }
        }

    private val tickListener =
        object : EventListener<Timer> {
            override fun onEvent(value: Timer) {
                if (BuildFlags.staticMode) {
                    return
                } else {
                    // Adds a new horse and sets it walking, then reschedules; updateSpawnTimer
                    // stops the timer once the count reaches its limit.
                    updateNewestHorse()
                    updateSpawnTimer()
                }
            }
        }

    private fun disposeHorseParts() {
        if (!hasHorseSource()) {
            return
        }
        // The loop only ends if dispose takes the part out of children; each part first releases
        // the source of its own role.
        while (children.size != 0) {
            val part = children[children.size - 1] as WalkingHorsePart
            val role = part.actor().role
            val horseSource = checkNotNull(roleSources[role])
            horseSource.release()
            part.dispose()
        }
    }

    private fun attachAtlasListener(index: Int, atlas: TextureAtlasLoadTask, callback: HorseSource.Callback) {
        // The listener builds and caches the HorseSource once the atlas is delivered.
        atlas.requestAtlas(AtlasLoadedListener(callback, this, index))
    }

    private fun pokeHorse() {
        if (!hasHorseSource()) {
            return
        }
        // The key always adds another horse rather than reusing one, then prepares and pokes it.
        val part = chooseHorsePart()
        part.prepare()
        part.poke()
    }

    private fun updateNewestHorse() {
        val part = chooseHorsePart()
        part.walk()
    }

    private fun updateHorses() {
        // Winter removes all horses; the following updateSpawnTimer then stops the timer because
        // isNotWinter fails.
        if (!isNotWinter()) {
            disposeHorseParts()
        }
        updateSpawnTimer()
    }

    private fun updateSpawnTimer() {
        // Two horses are allowed only when role 0 has a source and the areas are not one area with
        // distinct start and end; e.g. three areas with a role-0 source give 2, a single area with
        // start != end gives 1.
        var maxCount: Int = 1
        if (roleSources[0] != null) {
            if (areas.size != 1 || areas[0].start == areas[0].end) {
                maxCount = 2
            }
        }
        val shouldRun = isPlay && hasHorseSource() && isNotWinter() && children.size < maxCount
        // Nothing changes when the timer is already in the wanted state, so repeated calls do not
        // restart a running countdown.
        if (shouldRun == walkTimer.isRunning()) {
            return
        }
        if (!shouldRun) {
            walkTimer.stop()
            return
        }
        var delay: Long
        // The first horse comes after 1 s; a further one waits a random 10 to 60 s, e.g. a range
        // result of 25.3 gives 25300 ms.
        if (children.size > 0) {
            delay = (RandomUtil.range(10.0f, 60.0f) * 1000.0f).toLong()
        } else {
            delay = 1000L
        }
        // In static mode the timer is not started, so no horse is spawned by it.
        if (!BuildFlags.staticMode) {
            walkTimer.setDelay(delay)
            walkTimer.restart()
        }
    }

    private fun chooseHorsePart(): WalkingHorsePart {
        var currentArea: Area? = null
        // The area of the oldest horse, children[0], is avoided when there is a choice.
        if (children.size != 0) {
            val current = children[0] as WalkingHorsePart
            val partArea = current.area()
            currentArea = partArea
        }
        val random = RandomUtil.randomInt(0, areas.size - 1)
        var area: Area = areas[random]
        // Example: with areas A, B, C, the oldest horse in C and random 2, the pick C is replaced
        // by areas[0], A; with random 0 it would be areas[1].
        if (currentArea != null && area === currentArea && areas.size > 1) {
            val index = if (random == 0) 1 else 0
            area = areas[index]
        }
        var useMarfa =
            if (roleSources.get(0) != null) {
                1
            } else {
                0
            }
        val sale = if (roleSources.get(1) != null) 1 else 0
        // forceRole is 0 when there is no role-1 source or exactly one role-1 horse has been made,
        // which makes role 0 certain if its source exists; with no role-0 source the else branch
        // always picks role 1.
        val forceRole = if (marfaCount != 1) sale else 0
        // Role 0 is taken when its source is there, unless a coin flip and the second source pick role 1
        if (useMarfa != 0 && (!(RandomSource.Default.nextFloat() < 0.5f) || forceRole == 0)) {
            millieCount++
            useMarfa = 0
        } else {
            marfaCount++
            useMarfa = 1
        }
        // The part is named from the child count before add, so the first one is horse1.
        val part = addHorsePart(useMarfa, area)
        add(part)
        var thoughtColor = 0xffffff
        when (useMarfa) {
            0 -> {
                part.setHorseName("Millie")
                // The checks run in order and later ones override earlier ones: rain beats the 5%
                // roll, which beats the second-role-0 naming.
                if (millieCount == 2) {
                    part.setHorseName("Franky")
                    thoughtColor = 0xe5e4e4
                }
                if (RandomSource.Default.nextFloat() < 0.05f) {
                    part.setHorseName("Oilly")
                    thoughtColor = 0x555555
                }
                // In rain the second role-0 horse gets its own name and color; any other gets the
                // rain default.
                if (getContext().weather.isRaining) {
                    part.setHorseName("Billy")
                    thoughtColor =
                        if (millieCount == 2) {
                            part.setHorseName("Washy")
                            0xedbe8a
                        } else {
                            0xbf9260
                        }
                }
            }
            1 -> {
                part.setHorseName("Marfa")
            }
        }
        part.setColor(thoughtColor)
        return part
    }

    /**
     * Any season value other than the literal "winter" counts as not winter.
     */
    private fun isNotWinter() = getContext().season != "winter"

    private fun hasHorseSource() = !(roleSources[0] == null && roleSources[1] == null)

    private fun createAtlasTasks() {
        // Screens at 240 dpi or more use atlas folder 3; otherwise -1 is set, which addHorsePart
        // treats as no rescaling.
        val scaleOption: Int = if (FeatureToggles.screenDpi() >= 240) {3} else -1
        val horseAtlasTask0 = TextureAtlasLoadTask(getContext().renderer, "landscape/share/animal/horse", 2)

        horseAtlasTasks = arrayOfNulls(2)
        horseSources = arrayOfNulls(2)

        horseAtlasTask0.folderIndex = scaleOption
        horseAtlasTasks[0] = horseAtlasTask0

        // Index 1, used for role 1, loads from a different folder than index 0.
        val cowAtlasTask = TextureAtlasLoadTask(getContext().renderer, "landscape/share/animal/cow", 2)
        cowAtlasTask.folderIndex = scaleOption
        horseAtlasTasks[1] = cowAtlasTask
    }

    private fun spawnInitialHorses() {
        if (roleSources[0] != null) {
            areas.size
        }
        // Only one horse is spawned at start
        var i = 0
        while (i < 1) {
            updateNewestHorse()
            i++
        }
    }

    fun loadHorseSources(
        index: Int,
        callback: HorseSource.Callback
    ) {
        // A cached source is handed back synchronously, so the callback may run before this call
        // returns.
        if (horseSources[index] != null) {
            callback.onReady(horseSources[index])
            return
        }
        val task = horseAtlasTasks[index]
        // With no task at that index the callback is never called.
        if (task == null) {
            return
        }
        if (task.isFinished()) {
            attachAtlasListener(index, task, callback)
        } else {
            // Starts the task only if it is not already running, since several callers may wait on
            // the same task.
            task.onFinishSignal.add(AtlasFinishListener(task, this, index, callback))
            if (!task.isRunning()) {
                task.start()
            }
        }
    }

    override fun createLoadTask(): Task? {
        // Outside static and preload mode no load task is made; sources then come from the delayed
        // load in doInit.
        if (!BuildFlags.staticMode && !BuildFlags.preloadMode) {
            return null
        }
        // Completed by roleLoadedCallback after both callbacks fire; either may run inside these
        // calls if the source is already cached.
        rolesLoadedTask = CompletableTask()
        loadHorseSources(0, roleLoadedCallback)
        loadHorseSources(1, roleLoadedCallback)
        return rolesLoadedTask
    }

    override fun doBeforeDispose() {
        // Parts go first because they release sources that doDispose later disposes.
        disposeHorseParts()
        ignitePreloadTimer.onTick.remove(ignitePreloadListener)
        ignitePreloadTimer.stop()
        walkTimer.onTick.remove(tickListener)
        walkTimer.stop()
    }

    override fun doDispose() {
        // For each atlas task: cancel it if still loading, and dispose its atlas only when it
        // succeeded.
        var currentTask: TextureAtlasLoadTask? = horseAtlasTasks[0]
        var validTask = currentTask
        if (validTask != null) {
            if (!validTask.isFinished()) {
                validTask.cancel()
            }
            if (validTask.isSuccess()) {
                validTask.requireAtlas().dispose()
            }
        }

        currentTask = horseAtlasTasks[1]
        validTask = currentTask
        if (validTask != null) {
            if (!validTask.isFinished()) {
                validTask.cancel()
            }
            if (validTask.isSuccess()) {
                validTask.requireAtlas().dispose()
            }
        }

        // Both cached sources are disposed, including any never moved into roleSources.
        horseSources[0]?.dispose()
        horseSources[1]?.dispose()
    }

    override fun createContent() {
        createAtlasTasks()
    }

    override fun doContextChange(delta: ContextDelta) {
        // Only full or season changes matter, since the horses here depend only on winter.
        if (hasHorseSource() && (delta.all || delta.season)) {
            updateHorses()
        }
    }

    override fun doPlay(playing: Boolean) {
        // Pausing only stops the ticking without stopping the timer; resuming re-evaluates whether
        // a spawn is due.
        walkTimer.setTicking(playing)
        if (playing) {
            updateSpawnTimer()
        }
    }

    override fun onKeyPressed(key: String): Boolean {
        if ("q" != key) {
            // Returns true for this key even when no source exists and pokeHorse does nothing.
            return false
        } else {
            pokeHorse()
            return true
        }
    }

    override fun doInit() {
        // The role to load late is 0 or 1, each with chance one half.
        val n = if (RandomSource.Default.nextFloat() < 0.5f) 0 else 1
        roleSources[0] = getHorseSource(0)
        roleSources[1] = getHorseSource(1)
        val localN = n
        // The delayed load is scheduled only when role 0 has no source yet, even if role 1 already
        // has one.
        if (roleSources[0] == null) {
            if (localN == -1) {
                AppLogger.logException(IllegalStateException("role is -1"))
            }
            roleToPreload = localN
            ignitePreloadTimer.onTick.add(ignitePreloadListener)
            ignitePreloadTimer.start()
        }
        // Static mode skips the initial horse; walkTimer is still registered and updateSpawnTimer
        // decides whether to start it.
        if (isNotWinter() && hasHorseSource() && !BuildFlags.staticMode) {
            spawnInitialHorses()
        }
        walkTimer.onTick.add(tickListener)
        updateSpawnTimer()
    }

    fun addHorsePart(
        index: Int,
        area: Area
    ): WalkingHorsePart {
        // Throws rather than returning null; the checkNotNull below also throws when only the
        // requested role is missing.
        if (!hasHorseSource()) {
            throw IllegalStateException("WalkingHorsesPart.addHorsePart(), source missing, skipped")
        }
        val horseSource = checkNotNull(roleSources[index])
        val specs = horseSource.clipSpecs()
        val part =
            WalkingHorsePart(
                this,
                area,
                index,
                specs,
                "horse${children.size + 1}",
            )
        part.priority = priority
        val texture = specs[0].frames[0].texture
        val baseTexture = texture.folderIndex
        val widthScale: Float
        // widthScale is the atlas resolution relative to resolution 1, and dividing by it keeps a
        // higher-resolution atlas from drawing larger; e.g. if scale(3) is twice scale(1),
        // widthScale is 2 and a horseScale of 1 gives 0.5.
        if (baseTexture != -1) {
            val resolution = TextureResolution
            widthScale = (resolution.scale(baseTexture) / resolution.scale(1))
        } else {
            widthScale = 1f
        }
        val container = part.actor()
        val scale = horseScale / widthScale
        part.setScale(scale)
        // World Y is the area's y converted by the vector scale.
        container.setWorldY(getVectorScale() * area.y)
        area.occupy()
        return part
    }

    /**
     * Returns the loaded source, not the one in roleSources; doInit uses it to seed roleSources.
     */
    fun getHorseSource(role: Int): HorseSource? = horseSources[role]

    fun removeHorsePart(part: WalkingHorsePart) {
        // Rescheduling after removal lets a replacement spawn once the count drops under the
        // limit.
        part.dispose()
        updateSpawnTimer()
    }

    companion object

    private class AtlasLoadedListener(
        private val callback: HorseSource.Callback,
        private val part: WalkingHorsesPart,
        private val index: Int
    ) : TextureAtlasLoadTask.Callback {
        override fun onReady(atlas: TextureAtlas?) {
            // A null atlas is passed on as a null source and nothing is cached.
            if (atlas == null) {
                callback.onReady(null)
                return
            }
            val horseSource = HorseSource(index, atlas)
            part.horseSources[index] = horseSource
            callback.onReady(part.horseSources[index])
        }
    }

    private class AtlasFinishListener(
        private val atlas: TextureAtlasLoadTask,
        private val part: WalkingHorsesPart,
        private val index: Int,
        private val callback: HorseSource.Callback
    ) : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            // The listener removes itself before requesting the atlas, so another finish signal
            // cannot run it twice.
            atlas.onFinishSignal.remove(this)
            part.attachAtlasListener(index, atlas, callback)
        }
    }
}
