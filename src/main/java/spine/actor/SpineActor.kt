/*
 * Wraps a Spine skeleton as a landscape actor. It loads the skeleton archive, either from assets
 * through SpineObjectLoadTask or by download, poses it, and mirrors which animation plays on each
 * of its five tracks. It also keeps an activity/goingActivity state whose changes are announced on
 * updateTrigger. loadAsync must finish before most skeleton calls: its first completion sets
 * loaded, runs onLandscapeReady and resetPose, and dispatches activateTrigger. After that,
 * activateActor readies the actor for play and resetState returns it to a hidden idle state.
 * Colour comes from the landscape light at the actor's depth, and other actors can be drawn inside
 * one of this skeleton's slots, with their former placement saved and restored.
 */
package spine.actor

import action.ActionsHelper
import platform.BuildFlags
import app.Directions
import platform.Platform
import color.blendColors
import color.createColorTransform
import color.multiplyColorTransforms
import color.setColorTransformTint
import game.actor.ActorConfig
import geom.Vector2
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt
import logging.AppLogger
import rs.core.MpLogger
import rs.core.event.DeltaEvent
import rs.core.event.ObservableValue
import rs.core.event.Signal
import rs.core.log
import rs.core.task.Task
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.HitProvider
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.spine.CppSpineCompositeSkin
import rs.lib.mp.spine.RsSpineManager
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineObjectLoadTask
import rs.lib.mp.spine.SpineTrackEntry
import script.Script
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.ContextState
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.gl.landscape.context.applyLight
import app.landscape.tasks.LandscapeController
import yo.lib.mp.gl.landscape.core.SpineDownloadForLandscapeTask
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Abstract base for skeleton-driven actors. Subclasses override the open hooks (acceptsActivity,
 * getAngleByAnimation, onAnimationEvent, onLandscapeReady, onPoseReset and others) to give
 * activity, angle and event behaviour.
 */
abstract class SpineActor(landscapeView: LandscapeController, spineObject: SpineObject): LandscapeActor(landscapeView, spineObject) {
	/**
	 * Builds a new SpineObject from the manager, so each actor made this way owns its own skeleton
	 * object.
	 */
	constructor(landscapeView: LandscapeController, spineManager: RsSpineManager): this(landscapeView, SpineObject(spineManager))

	private var configSource: ConfigSource? = null
	private var overrideConfig: ActorConfig? = null
	/**
	 * Set to true by setStand; cleared only through setStandRequested.
	 */
	private var standRequested = false
	/**
	 * Both flags are filled by updateTurnFlags from which walk animations the loaded skeleton
	 * contains.
	 */
	private var turnFlag = false
	private var has45Animations = false
	private var skinName: String? = null
	private var compositeSkin: CppSpineCompositeSkin? = null
	private var pivotsVisible = false
	private var angleResolver: ((String, Float) -> Float)? = null
	/**
	 * Nesting depth of runGuarded; fireUpdateIfIdle dispatches only while this is zero, so grouped
	 * changes fire once.
	 */
	private var guardDepth = 0
	private var directionCode = 0
	/**
	 * Actor-level flag set once by the first load callback that finds a stage; it can lag behind
	 * spineObject.isLoaded() until that callback runs.
	 */
	private var loaded = false
	/**
	 * Updated only for asset loads, from SpineObjectLoadTask; downloads leave it unchanged.
	 */
	var cachedSkeletonLoad = false
		private set
	private var directionalFlag = false
	private var assetName: String = ""
	private var atlasName: String = ""
	private var extraPaths: Array<String> = emptyArray()
	private var texturePath: String? = null
	/**
	 * When set, computeBounds measures with this animation looping on track 0 instead of the
	 * current pose.
	 */
	private var loopAnimation: String? = null
	/**
	 * Skin used only during computeBounds when the skeleton's skin is the empty string.
	 */
	private var fallbackSkin: String? = null
	/**
	 * Kept so repeated load calls share one task instead of starting another; dispose cancels and
	 * clears it.
	 */
	private var loadTask: Task? = null
	private var hitProvider: HitProvider? = null
	private var pivotHighlight = false
	/**
	 * The actor whose slot this actor is drawn in; set by attachActor, cleared by detachActor.
	 */
	private var attachedTo: SpineActor? = null
	val spineObject: SpineObject = spineObject
	private val activateTrigger = Signal()
	private val updateTrigger = Signal()
	/**
	 * setFlipState turns flipX on only for the value 1, so the initial 2 means no flip.
	 */
	private var flipState = 2
	/**
	 * When false, applyColorTransform2 returns at once and colour stops following light and depth.
	 */
	private var drawEnabled = true
	/**
	 * Keyed by the attached actor's name; an entry whose actor is null waits for
	 * registerPendingAttachments.
	 */
	private val attachments = HashMap<String, Attachment>()

	/**
	 * Prefix used by buildAnimationName; the value "run" also makes getActiveConfig return
	 * runConfig.
	 */
	private var baseActivity = "walk"

	private var baseScale = 1f

	private var defaultConfig = ActorConfig()

	private val layerIndex = 2

	/**
	 * Lazy, so it reads landscape.context the first time it is used; the landscape must exist by
	 * then.
	 */
	val contextState: ContextState by lazy {
		this.landscape.context.state
	}

	private var walkDistance = 100f
	private var runDistance = 200f
	private var idleDistance = 50f
	private var standOffset = 35f
	private var turnOffset = 20f

	/**
	 * NaN until setDiagonal is called; until then diagonal directions in getOffsetForDirection
	 * yield NaN offsets.
	 */
	private var diagonal = Float.NaN
	private var diagonalOffset = Float.NaN

	private var angleMap: Map<Int, Int> = emptyMap()

	private var runConfig: ActorConfig = ActorConfig().apply {
		name = "run"
		scale = 1f
	}

	private var directionMode: DirectionMode = DirectionMode.BY_DIRECTION

	/**
	 * Mirror of the native tracks, indexed 0..4, kept in step by setAnimation, playAnimation,
	 * setEmptyAnimation and the clear methods; an index of 5 or more throws.
	 */
	private val trackEntries = arrayOfNulls<SpineTrackEntry>(5)
	private val trackAnimNames = Array(5) { "" }

	/**
	 * NaN means no tint; any other value makes applyColorTransform2 blend toward tintColor.
	 */
	private var tintAlpha = Float.NaN
	private var tintColor = 0xffffff
	private val slotBindings: Map<String, Any?> = emptyMap()

	/**
	 * True while a release callback is pending; setReleaseCallback and invokeReleaseCallback check
	 * and flip it.
	 */
	private var releaseFlag = ObservableValue(false)

	private var releaseCallback: (() -> Unit)? = null

	/**
	 * Computed once on first access and fails its check if the actor has not finished loading.
	 */
	val slotNames: Array<String> by lazy {
		check(loaded)
		val names = ArrayList<String>()
		val slotCount = spineObject.skeleton.getSlotCount()
		for (i in 0 until slotCount) {
			names.add(spineObject.skeleton.getSlotAt(i))
		}
		names.toTypedArray()
	}

	/**
	 * Placement an actor had before attachActor moved it into this skeleton. detachActor restores
	 * it.
	 */
	class AttachTransform {
		var x: Float = 0f
		var y: Float = 0f
		var scale: Float = 1f
		var parent: DisplayObjectContainer? = null
		val bounds: Rectangle = Rectangle()
	}

	private val attachTransform = AttachTransform()

	/**
	 * activity is the one in progress, goingActivity the one requested next. activityFinished
	 * marks the current one done until it is cleared.
	 */
	private var activity: String? = null
	private var goingActivity: String? = null
	private var activityFinished = false

	/**
	 * Set to true by activateActor and to false by resetState, through setPending.
	 */
	var isActivityPending = false
		private set

	/**
	 * Set by resetState (true) and activateActor (false); [isHidden] reads it unless a subclass
	 * tells hiding its own way.
	 */
	var hiddenState: Boolean = false

	open val isHidden: Boolean
		get() = hiddenState

	var extraZ = 0f

	private var depthOffset = 0f

	/**
	 * Depth at which colour was last recomputed by setWorldZ; compared with new depths to skip
	 * small moves.
	 */
	private var lastWorldZ = 0.0f

	companion object {

		/**
		 * Names the transition, stand and default animations of activity s, plus the shared
		 * "stand" and "rotation/0", ten names in all.
		 */
		private fun animationSet(s: String) = setOf( "$s/turn", "$s/start", "$s/stop", "$s/end", "$s/finish", "$s/stay", "stand", "$s/default", "$s/0", "rotation/0" )

		/**
		 * Maps 1 to "_left" and 2 to "_right"; any other code gives an empty suffix.
		 */
		fun directionSuffix(direction: Int): String {
			return when (direction) {
				1 -> "_left"
				2 -> "_right"
				else -> ""
			}
		}

	}

	/**
	 * The hit rectangle is a read-only view of bounds divided by scale. For example, bounds 200
	 * wide at scale 2 report a width of 100. Its setters throw, and every change to bounds calls
	 * doAfterHitRectChange.
	 */
	init {
		setInteractive(true)
		toDisposeOnExit = false
		hitRect = object: Rectangle() {
			override fun getX(): Float = bounds.getX() / scale

			override fun getY(): Float = bounds.getY() / scale

			override fun getWidth(): Float = bounds.getWidth() / scale

			override fun getHeight(): Float = bounds.getHeight() / scale

			override fun setX(f1: Float) {
				throw IllegalStateException("Read only")
			}

			override fun setY(f2: Float) {
				throw IllegalStateException("Read only")
			}

			override fun setWidth(f3: Float) {
				throw IllegalStateException("Read only")
			}

			override fun setHeight(f4: Float) {
				throw IllegalStateException("Read only")
			}
		}
		bounds.onChange.add {
			doAfterHitRectChange()
		}
	}

	/**
	 * Bone position from the skeleton, multiplied by the actor's scale; not mirrored by direction.
	 */
	fun getBoneOffset(name: String): Vector2 = spineObject.getBonePosition(name).mul(scale)

	fun getStandOffset() = standOffset

	/**
	 * Freezes a pose: update(0) applies the new animation, the track is moved to frameIndex when
	 * that is not 0, and stop keeps it there.
	 */
	fun setAnimationFrame(trackIndex: Int, name: String, frameIndex: Int = 0): SpineTrackEntry {
		val track = setAnimation(trackIndex, name)
		spineObject.update(0f)
		if (frameIndex != 0) {
			track.setFrame(frameIndex)
		}
		track.stop()
		return track
	}

	/**
	 * Bone offset, scaled and mirrored by direction, plus the actor's world position.
	 */
	fun getWorldBoneOffset(name: String): Vector2 = getScaledBoneOffset(name).add(worldPositionXY)

	/**
	 * Config scale, or baseScale when the config has none
	 */
	fun getBaseScale(): Float {
		val scale = getActiveConfig()?.scale ?: Float.NaN
		return if (scale.isNaN()) this.baseScale else scale
	}


	fun setAnimationFrame(name: String, frameIndex: Int = 0) = setAnimationFrame(0, name, frameIndex)

	/**
	 * Without 45-degree walk animations every direction is named "default".
	 */
	open fun getDirectionName(): String = if (has45Animations) ActionsHelper.angleToName(getCurrentDirectionAngle()) else "default"

	open fun getDirectionVector(): Vector2 = Vector2(Directions.toSign(direction), 0f)

	fun isDirectional(): Boolean = directionalFlag

	fun setDirectional(value: Boolean) {
		directionalFlag = value
	}

	/**
	 * Signed by direction and scaled. For example, standOffset 35, sign -1, base scale 1 and
	 * timeScale 1 give -35.
	 */
	fun getWorldStandOffset(): Float = standOffset * Directions.toSign(direction) * getBaseScale() * BuildFlags.timeScale

	fun getDiagonal() = diagonal

	fun hasActivity() = this.activity != null || this.goingActivity != null

	fun setAtlasName(value: String) {
		atlasName = value
	}

	fun getFlipState() = flipState

	/**
	 * Matches either the current or the requested activity, but only while the activity is not
	 * marked finished.
	 */
	fun isActivityMatching(activityId: String) = (this.activity == activityId || this.goingActivity == activityId) && !this.activityFinished

	fun setConfigSource(source: ConfigSource?) {
		configSource = source
	}

	fun getConfigSource(): ConfigSource? = configSource

	fun getAssetName(): String = this.assetName

	fun getCompositeSkin(): CppSpineCompositeSkin? = compositeSkin

	/**
	 * Passing the same instance does nothing, so it is never destroyed while still set. Otherwise
	 * the skeleton switches first and the old skin is destroyed. On a disposed skeleton the skin
	 * is only swapped in the field.
	 */
	fun setCompositeSkin(skin: CppSpineCompositeSkin?) {
		if (compositeSkin == skin) return
		if (!spineObject.isDisposed()) {
			spineObject.skeleton.setSkin(skin)
		}
		compositeSkin?.destroy()
		compositeSkin = skin
	}

	/**
	 * Puts the actor name, track name and disposal state in the log context before throwing, when
	 * track 0 has no entry.
	 */
	fun getFirstTrackEntry(): SpineTrackEntry {
		return trackEntries[0] ?: run {
			AppLogger.putString("actor.name", name)
			AppLogger.putString("animName[0]", trackAnimNames[0])
			AppLogger.putBoolean("isDisposed", isDisposed)
			throw IllegalStateException("animTrack[0] is null")
		}
	}

	fun hasAttachedActor(actor: SpineActor) = this.attachments.get(actor.name) != null

	/**
	 * diagonalOffset is each leg of a right isosceles triangle with that hypotenuse. For example,
	 * diagonal 10 gives sqrt(100/2), about 7.07.
	 */
	fun setDiagonal(diagonal: Float) {
		if (this.diagonal == diagonal) return
		this.diagonal = diagonal
		diagonalOffset = sqrt(diagonal.pow(2) / 2)
	}

	/**
	 * Progress is the track time over its duration on native track 0. With no current track or
	 * animation name, it returns 0.
	 */
	fun getCurrentProgress(): Float {
		val track = spineObject.state.getCurrent(0)
		if (track != null) {
			val animName = track.animationName
			if (animName != null) {
				return getAnimationOffset(animName, track.trackTime / track.trackDuration)
			}
		}
		return 0f
	}

	fun isAttached(): Boolean = this.attachedTo != null

	/**
	 * Only the value 1 flips horizontally; repeated values return early.
	 */
	fun setFlipState(value: Int) {
		if (this.flipState == value) return
		this.flipState = value
		flipX = value == 1
	}

	/**
	 * Resolver value if it has one, otherwise a value derived from the animation name.
	 */
	protected open fun getAnimationOffset(name: String, progress: Float): Float {
		// Checked in order: a non-NaN resolver result wins, then turn and stopping names give 0,
		// then the name patterns. For example, walk at base scale 1.5 gives 100*1.5=150, while run
		// gives runDistance unscaled. "rotation/45" at progress 0.25 gives |0.25-0.5|*2=0.5, and
		// at 0.5 gives 0.
		var result = angleResolver?.invoke(name, progress) ?: Float.NaN
		if (!result.isNaN()) {
			return result
		}
		if (name.endsWith("/turn")) {
			return 0f
		}
		if (listOf("${baseActivity}/end", "${baseActivity}/finish", "${baseActivity}/stop", "rotation/0").contains(name)) {
			return 0f
		}
		return when {
			name.startsWith("walk") || name.endsWith("walk/") || name == getBaseActivity() -> walkDistance * getBaseScale()
			name.startsWith("run") -> runDistance
			listOf("rotation/45", "rotation/from_45").contains(name) -> abs(progress - 0.5f) * 2f
			else -> 0f
		}
	}

	/**
	 * Empties the animation track [trackIndex].
	 */
	fun clearAnimationTrack(trackIndex: Int) = setEmptyAnimation(trackIndex)

	/**
	 * Plays [name] once on track [trackIndex] when the skeleton is loaded.
	 */
	fun setTrackAnimation(trackIndex: Int, name: String) {
		// Does nothing before the skeleton loads; the request is not remembered.
		if (!spineObject.isLoaded()) return
		playAnimation(trackIndex, name)
	}

	/**
	 * How far past the viewport edge the actor goes before it counts as gone.
	 */
	fun setExitDistance(value: Float) {
		offscreenDistance = value
	}

	/**
	 * update(0) applies the empty animation now, and both mirror arrays are cleared for that
	 * track.
	 */
	fun setEmptyAnimation(trackIndex: Int = 0) {
		spineObject.setEmptyAnimation(trackIndex, false, 0f)
		trackAnimNames[trackIndex] = ""
		trackEntries[trackIndex] = null
		spineObject.update(0f)
	}

	/**
	 * With no skin name set, neither the skin nor the setup pose is touched, but onPoseReset still
	 * runs.
	 */
	protected open fun resetPose() {
		val skin = getSkinName()
		if (skin != null) {
			if (spineObject.isLoaded() && !spineObject.isDisposed()) {
				spineObject.skeleton.setSkin(skin)
			}
			spineObject.skeleton.setToSetupPose()
		}
		onPoseReset()
	}

	fun isConfigActive(): Boolean {
		return true == getActiveConfig()?.isActive
	}

	fun isContextActive(): Boolean = contextState.isActive

	/**
	 * Executed when setup is complete.
	 */
	protected open fun onSetupComplete() {}

	fun isConfigLocked(): Boolean = true == getActiveConfig()?.isLocked

	fun getReleaseFlag() = releaseFlag

	fun setAssetName(value: String) {
		assetName = value
	}

	fun attachActor(actor: SpineActor, x: Float = 0f, y: Float = 0f) {
		// Attaches through the slot and bone both named "container".
		attachActor(actor, "container", "container", x, y)
	}

	fun getOverrideConfig(): ActorConfig? = overrideConfig

	fun setAngleResolver(f: ((String, Float) -> Float)?) {
		angleResolver = f
	}

	fun attachActor(actor: SpineActor, slotName: String, boneName: String, x: Float = 0f, y: Float = 0f) {
		// Fails if the actor is already attached to this one.
		require(actor.attachedTo != this)
		// The scale ratio keeps the child's on-screen size inside the parent. The signed scale
		// passed to the slot combines the flip and direction signs of both actors. For example, a
		// child with screenScale 0.5 in a parent with 1 gets 0.5, negated once for each sign that
		// is -1.
		val scaleRatio = actor.screenScale / screenScale
		registerAttachment(slotName, boneName, 0f,
			Directions.toSign(flipState) * Directions.toSign(direction) * Directions.toSign(actor.flipState) * Directions.toSign(actor.direction) * scaleRatio,
			0f, 0f, 0f, x, y, 0f, true, actor)
		// This actor draws the child, so the child's own display is hidden.
		dobsDrawnByMyself.add(actor)
		actor.setVisible(false)
		actor.attachedTo = this

		// One attachTransform is shared by all attachments; detachActor restores whatever was
		// saved last.
		val t = this.attachTransform
		t.x = actor.x
		t.y = actor.y
		t.scale = actor.scale
		t.parent = actor.parent
		t.bounds.copyFrom(actor.bounds)

		actor.isProjected = false
		// Bounds are rescaled from the old scale to the ratio. For example, a width of 100 at
		// scale 2 with ratio 0.5 becomes 100/2*0.5=25.
		actor.bounds.copyFrom(actor.bounds.divide(actor.scale).multiply(scaleRatio))
		actor.scale = scaleRatio
		actor.x = x
		actor.y = y
		actor.parent = this
	}

	/**
	 * Run config while running, otherwise the override, the config source's or the default config
	 */
	fun getActiveConfig(): ActorConfig? {
		return when {
			baseActivity == "run" -> this.runConfig
			else -> overrideConfig ?: configSource?.config ?: defaultConfig
		}
	}

	fun setOverrideConfig(value: ActorConfig?) {
		overrideConfig = value
	}

	fun getConfigMinLevel() = getActiveConfig()?.minLevel

	fun setAngleMap(value: Map<Int, Int>) {
		angleMap = value
	}

	fun getConfigIdleSprite(): ActorSprite? = getActiveConfig()?.idleSprite

	fun isStandRequested() = standRequested

	/**
	 * Allows only null to a value, a value to null, or the same value. Replacing one pending
	 * activity with another fails the check.
	 */
	fun setGoingActivity(activityRef: String?) {
		val previous = goingActivity
		if (previous == activityRef) return
		check(activityRef == null || previous == null) { "Unexpected goingActivity overwrite, field=$goingActivity, value=$activityRef for $name" }
		goingActivity = activityRef
		fireUpdateIfIdle()
	}

	fun registerAttachment(
		slot: String,
		bone: String,
		mass: Float,
		scale: Float,
		angBias: Float,
		sx: Float,
		sy: Float,
		x: Float,
		y: Float,
		mixDuration: Float,
		discardSlot: Boolean,
		actor: SpineActor
	) {
		// The cast throws when the actor has no name, since names key the attachments map.
		val key = actor.name as String
		val attachable = canAttach(actor)
		val attachment = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, if (attachable) actor else null)
		// Without a valid texture the entry is stored with no actor.
		// registerPendingAttachments only retries entries whose actor is null.
		if (attachable) {
			spineObject.attachActorToSlot(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, actor)
		}
		this.attachments.put(key, attachment)
	}

	fun getConfigMaxLevel() = getActiveConfig()?.maxLevel

	fun isPivotsVisible() = pivotsVisible

	/**
	 * Stores a placeholder with no actor, then tries to resolve it and any other pending entries
	 * from the parent's children.
	 */
	fun registerAttachmentByName(
		slot: String,
		bone: String,
		mass: Float,
		scale: Float,
		angBias: Float,
		sx: Float,
		sy: Float,
		x: Float,
		y: Float,
		mixDuration: Float,
		discardSlot: Boolean,
		actorName: String
	) {
		this.attachments.put(actorName, Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, null))
		registerPendingAttachments()
	}

	fun getConfigActiveSprite(): ActorSprite? = getActiveConfig()?.activeSprite

	/**
	 * getDepthValue reads the landscape sun's elevation, so this compares that elevation with
	 * -6.0, not the actor's depth.
	 */
	fun isDepthBelowThreshold(): Boolean = getDepthValue() < -6.0

	fun getDirectionCode() = directionCode

	fun setDirectionCode(value: Int) {
		if (directionCode == value) return
		directionCode = value
	}

	/**
	 * Clears native tracks, sets them empty, returns to the setup pose and empties both mirror
	 * arrays so they match.
	 */
	fun clearAllTracks() {
		spineObject.state.clearTracks()
		spineObject.state.setEmptyAnimations(0f)
		spineObject.skeleton.setToSetupPose()
		trackAnimNames.fill("")
		trackEntries.fill(null)
		if (MpLogger.rd && (directionalFlag || directionalFlag)) {
			log("===  $name: clear all tracks")
		}
	}

	fun getAngleMap() = angleMap

	fun setUpdateEnabled(value: Boolean) {
		drawEnabled = value
	}

	/**
	 * Throws when the actor is not attached. The attachment entry must exist under the actor's
	 * name or removeSkeletonFromSlot throws.
	 */
	fun detachActor(actor: SpineActor) {
		checkNotNull(actor.attachedTo)
		val name = actor.name as String

		removeSkeletonFromSlot(name)

		dobsDrawnByMyself.remove(actor)
		actor.isProjected = true

		val t = this.attachTransform
		// Restores the saved parent, position, scale and bounds, then shows the actor again, since
		// it is no longer drawn by this one.
		actor.parent = t.parent
		actor.x = t.x
		actor.y = t.y
		actor.scale = t.scale
		actor.bounds.copyFrom(t.bounds)
		actor.setVisible(true)

		actor.attachedTo = null
	}

	fun getGoingActivity() = goingActivity

	/**
	 * The task loading this actor's skeleton, or null when it is already loaded.
	 */
	open fun async(): Task? = loadAsync()

	/**
	 * Loads the skeleton if needed, then runs [onLoad].
	 */
	fun load(onLoad: () -> Unit) {
		loadAsync { onLoad() }
	}

	/**
	 * The skeleton archive's name, as [setAssetName].
	 */
	fun setFileName(value: String) = setAssetName(value)

	/**
	 * The animation the actor is posed with, as [setLoopAnimation].
	 */
	fun setDefaultAnimation(value: String) = setLoopAnimation(value)

	/**
	 * The landscape the actor's skins and sounds belong to.
	 */
	var landscapeId: String? = null
		private set

	fun setLandscapeId(value: String) {
		landscapeId = value
	}

	/**
	 * The task loading the skeleton; an empty (at once finished) task when it is already loaded.
	 */
	fun newLoadTask(): Task = loadAsync() ?: rs.core.task.CompositeTask()

	fun getSpine(): SpineObject = spineObject

	/**
	 * The skeleton's bounds in the actor's scale; empty while the skeleton is not loaded.
	 */
	fun getSkeletonBounds(): Rectangle = if (spineObject.isLoaded()) computeBounds() else Rectangle()

	/**
	 * The path drawn behind the actor (debug), see [rs.lib.mp.pixi.ActorTrace].
	 */
	var trace: rs.lib.mp.pixi.ActorTrace? = null
		set(value) {
			// The old trace stops following before the new one starts following this actor.
			field?.follow(null)
			field = value
			value?.follow(this)
		}

	/**
	 * The skeleton object, as [spineObject].
	 */
	fun spineObject(): SpineObject = spineObject

	/**
	 * Sets [scale]; the Java-style form the actor code calls.
	 */
	@JvmName("applyScale")
	fun setScale(value: Float) {
		scale = value
	}

	/**
	 * Holds the animation [name] still on its frame [frame] (30 frames a second), on track 0.
	 */
	fun showFrame(name: String, frame: Int) {
		// Works on the skeleton directly, so trackEntries and trackAnimNames keep their previous
		// values.
		val entry = spineObject.setAnimation(0, name, false, false)
		entry.stop()
		entry.trackTime = frame / 30f
	}

	/**
	 * Places the actor at x and depth z given as the vector's x and y.
	 */
	fun setWorldPositionXZ(p: geom.Vector2) {
		setWorldX(p.x)
		setWorldZ(p.y)
	}

	fun getWorldPositionXZ(): geom.Vector2 = geom.Vector2(getWorldX(), getWorldZ())

	/**
	 * Loads the skeleton, then runs [onLoad] (at once when it is already loaded).
	 */
	fun loadAsyncInternal(onLoad: (SpineActor) -> Unit) {
		loadAsync { onLoad(it) }
	}

	/**
	 * Runs [onReady] with this actor once its skeleton is loaded (at once when it already is).
	 */
	fun whenReady(onReady: (SpineActor) -> Unit) {
		loadAsync(onReady)
	}

	/**
	 * Shows the skin [skin], now when the skeleton is loaded, else once it loads.
	 */
	fun applySkin(skin: String) {
		setSkinName(skin)
	}

	/**
	 * When the skeleton is already loaded, the callback runs at once and null is returned.
	 * Otherwise the callback runs on the landscape thread after the load, and the first completion
	 * also does one-time setup.
	 */
	fun loadAsync(onLoad: ((SpineActor) -> Unit)? = null): Task? {
		if (spineObject.isLoaded()) {
			onLoad?.invoke(this)
			return null
		}
		return loadSpineAsync {
			if (isDisposed) {
				return@loadSpineAsync
			}
			// One-time setup runs only on the first successful load; later callbacks skip to
			// onLoad.
			if (!loaded) {
				onLandscapeReady(landscape.requireInfo())
				val stage = landscape.stage
				// A missing stage is accepted only when the landscape is disposed; the case is
				// reported and onLoad is not called. With a live landscape the check throws.
				if (stage == null) {
					AppLogger.putBoolean("landscape.isDisposed", landscape.isDisposed)
					AppLogger.putBoolean("isDisposed", isDisposed)
					AppLogger.putBoolean("hasParent", parent != null)
					check(landscape.isDisposed) { "landscape.stage missing" }
					AppLogger.reportException(IllegalStateException("landscape.stage missing because landscape is already disposed"))
					return@loadSpineAsync
				}
				ticker = landscape.getRenderer().ticker
				// Kept hidden after loading; activateActor makes it visible.
				setVisible(false)
				loaded = true
				spineObject.skeleton.setToSetupPose()
				resetPose()
				activateTrigger.dispatch(this)
			}
			onLoad?.invoke(this)
		}
	}

	/**
	 * Must be called on the renderer thread with a live landscape. An existing task is reused:
	 * when it is finished and not cancelled, the callback runs now; while it is running, a success
	 * listener posts the callback to the landscape thread.
	 */
	private fun loadSpineAsync(onLoaded: () -> Unit): Task {
		require(!landscape.isDisposed)
		landscape.getRenderer().threadController.checkThread()
		val currentTask = loadTask
		if (currentTask != null) {
			if (currentTask.isFinished) {
				if (!currentTask.isCancelled) {
					if (currentTask is SpineObjectLoadTask) {
						val loadedObject = checkNotNull(currentTask.spineObject)
						check(loadedObject.isLoaded())
					}
					onLoaded()
				}
				return currentTask
			}
			currentTask.onFinishSignal.add {
				if (currentTask.isSuccess) {
					landscape.threadController.post {
						onLoaded()
					}
				}
			}
			return currentTask
		}
		val path = landscape.baseUrl + "/" + assetName + ".zip"
		val isAsset = path.startsWith("assets://")
		val task: Task
		if (isAsset) {
			val spineTask = SpineObjectLoadTask(spineObject.spineManager, path, atlasName, extraPaths, spineObject)
			task = spineTask
			val texture = texturePath
			if (texture != null) {
				spineTask.texturePath = texture
			}
		} else {
			task = SpineDownloadForLandscapeTask(landscape, spineObject.spineManager, atlasName, extraPaths, path, 0)
		}
		task.onFinishCallbackFun = {
			if (task.isSuccess) {
				val loadedObject: SpineObject?
				if (isAsset) {
					val spineTask = task as SpineObjectLoadTask
					cachedSkeletonLoad = spineTask.isCachedSkeletonLoad
					loadedObject = spineTask.spineObject
				} else {
					loadedObject = (task as SpineDownloadForLandscapeTask).spineObject
				}
				checkNotNull(loadedObject)
				check(!loadedObject.isDisposed())
				check(loadedObject.isLoaded())
				// The rest runs on the landscape thread and stops if the actor was disposed
				// meanwhile. It applies the stored skin, measures bounds, then calls onLoaded.
				landscape.threadController.post {
					if (isDisposed) return@post
					spineObject.scale = 1.0001f
					spineObject.isPlaying = true
					val skin = getSkinName()
					if (skin != null && spineObject.isLoaded()) {
						check(!spineObject.isDisposed())
						spineObject.skeleton.setSkin(skin)
					}
					bounds.copyFrom(computeBounds())
					onLoaded()
				}
			}
		}
		// The task is stored after start, so later calls reuse it.
		task.start()
		loadTask = task
		return task
	}

	fun setTintAlpha(f: Float) {
		if (this.tintAlpha == f) return
		this.tintAlpha = f
		// Colour is recomputed only when the value changes.
		applyColorTransform2()
	}

	fun detachFromParent() {
		// Does nothing when the actor is not attached.
		attachedTo?.detachActor(this)
	}

	fun getDepthValue(): Double = landscape.context.model.sun.position.elevation

	fun applyAmbientSlots(ambientSlots: Array<String>) {
		// Builds two transforms at the actor's depth ratio: plain context light, and the context's
		// "light" variant. Slots listed in ambientSlots get the first and all others the second.
		// Reading slotNames requires the actor to be loaded.
		val ratio = getWorldZ() / landscapeView.camera.depthScale
		val transform = createColorTransform()
		applyLight(landscapeView.context, transform, ratio)
		val ambientTransform = spineObject.requestColorTransform()
		applyLight(context, ambientTransform, ratio, "light")
		for (slot in this.slotNames) {
			val slotUsesTransform = ambientSlots.contains(slot)
			spineObject.setSlotColorTransform(slot, if (slotUsesTransform) transform else ambientTransform, false)
		}
		applyColorTransform()
	}

	open fun getScaledBounds(): Rectangle = spineObject.getBounds(0).multiply(scale)

	fun getDirectionSuffix(): String {
		// The code is mirrored unless the actor faces direction 2. When that gives no suffix,
		// "_left" is used.
		val suffix = directionSuffix(if (direction == 2) directionCode else Directions.mirror(directionCode))
		return if (suffix == "") "_left" else suffix
	}

	fun setIdleDistance(f: Float) {
		idleDistance = f
	}

	/**
	 * An empty skin is temporarily replaced by fallbackSkin while measuring and restored
	 * afterwards. With a loopAnimation, track 0 is posed with it, then cleared and all tracks set
	 * empty. trackEntries and trackAnimNames are cleared to match.
	 */
	open fun computeBounds(): Rectangle {
		// The fallback skin applies only when the skin is the empty string and a fallback is set.
		val skin = spineObject.skeleton.getSkin()
		var needRestore = false
		val fallback = fallbackSkin
		if (skin == "" && fallback != null) {
			needRestore = true
			if (spineObject.isLoaded()) {
				check(!spineObject.isDisposed())
				spineObject.skeleton.setSkin(fallback)
			}
		}

		val bounds: Rectangle
		val loop = loopAnimation
		if (loop != null) {
			spineObject.state.setAnimation(0, loop, true)
			spineObject.update(0f)
			bounds = spineObject.getBounds(0)
			spineObject.state.clearTrack(0)
			spineObject.state.setEmptyAnimations(0f)
			trackAnimNames.fill("")
			trackEntries.fill(null)
		} else {
			bounds = spineObject.getBounds(1)
		}

		if (needRestore && spineObject.isLoaded()) {
			check(!spineObject.isDisposed())
			spineObject.skeleton.setSkin(skin)
		}
		// The result is scaled by the actor's scale, as getScaledBounds does.
		return bounds.multiply(scale)
	}

	fun setDepthOffset(f: Float) {
		depthOffset = f
	}

	fun resetScript() {
		if (isDisposed) {
			return
		}
		// Cancels any running script before resetting; a disposed actor is left untouched.
		script?.cancel()
		resetState()
	}

	fun getTintAlpha(): Float = tintAlpha

	fun setRunDistance(f: Float) {
		runDistance = f
	}

	fun getIdleDistance() = idleDistance

	fun setRunConfig(value: ActorConfig) {
		runConfig = value
	}

	// Changes made inside runGuarded are announced once, by the caller.
	private fun fireUpdateIfIdle() {
		if (guardDepth == 0) {
			updateTrigger.dispatch(this)
		}
	}

	/**
	 * The default refuses every activity, so canStartActivity is false unless a subclass overrides
	 * this.
	 */
	protected open fun acceptsActivity(request: String): Boolean = false

	open fun getBaseActivity() = baseActivity

	fun setExtraPaths(value: Array<String>) {
		extraPaths = value
	}

	fun getActivateTrigger() = activateTrigger

	/**
	 * Applied now when the skeleton is loaded, and reset to the setup pose; otherwise the load
	 * callback applies it through getSkinName. Null sets the empty skin.
	 */
	open fun setSkinName(value: String?) {
		if (skinName == value) return
		skinName = value
		if (spineObject.isLoaded() && !spineObject.isDisposed()) {
			check(!spineObject.isDisposed())
			spineObject.skeleton.setSkin(value ?: "")
			spineObject.skeleton.setToSetupPose()
		}
		updatePivotAttachment()
	}

	protected open fun onPoseReset() {}

	/**
	 * Key "0" only with 45-degree animations while walking; otherwise "default".
	 */
	fun getDefaultFrameKey(): String = if (has45Animations && baseActivity == "walk") "0" else "default"

	open fun onAnimationEvent(trackIndex: Int, data: AnimationData, track: SpineTrackEntry?) {}

	fun setFallbackSkin(value: String?) {
		fallbackSkin = value
	}

	protected open fun onLandscapeReady(landscapeInfo: LandscapeInfo) {}

	fun getRunDistance() = runDistance

	fun getRunConfig() = runConfig

	/**
	 * inject queues the animation after the current one with no delay; otherwise it replaces the
	 * current one. The previous entry is passed to onAnimationEvent. The listener runs only for
	 * event type 3.
	 */
	fun playAnimation(trackIndex: Int = 0, name: String, loop: Boolean = false, inject: Boolean = false, timeScale: Float = 1f, mixDuration: Float = 0f, listener: (() -> Unit)? = null): SpineTrackEntry {
		val prevTrack = trackEntries[trackIndex]
		val track = if (inject) spineObject.state.addAnimation(trackIndex, name, loop, 0f) else spineObject.state.setAnimation(trackIndex, name, loop)
		track.timeScale = timeScale
		track.mixDuration = mixDuration
		trackEntries[trackIndex] = track
		spineObject.update(0f)
		this.trackAnimNames[trackIndex] = name
		this.trackEntries[trackIndex] = track
		val event = AnimationData(name, loop)
		onAnimationEvent(trackIndex, event, prevTrack)
		if (listener != null) {
			track.setListener { _, eventType, _, _ ->
				if (eventType == 3) {
					listener()
				}
			}
		}
		return track
	}

	/**
	 * True between activateActor and resetState.
	 */
	fun isActivated(): Boolean = isActivityPending

	fun setPending(value: Boolean) {
		if (this.isActivityPending == value) return
		this.isActivityPending = value
	}

	/**
	 * Throws when any track is inside its complete event. The composite skin is destroyed before
	 * that check and before the superclass dispose; a running load task is cancelled afterwards.
	 */
	override fun dispose() {
		log("SpineActor.dispose(), name=$name")
		setCompositeSkin(null)
		for (track in this.trackEntries) {
			if (track != null && track.isCompleteEventRunning()) {
				AppLogger.putString("name", name)
				throw IllegalStateException("isCompleteEventRunning, Disposing in complete callback may lead to unexpected native crash. I don't know how to fix it at the moment. jdoe.")
			}
		}
		super.dispose()
		val task = this.loadTask
		if (task != null && task.isRunning) {
			task.cancel()
		}
		loadTask = null
	}

	/**
	 * Follows light changes while on stage. The pivot listener is added on the main thread, and
	 * colour is refreshed only when the actor has loaded.
	 */
	override fun doAdded() {
		super.doAdded()
		this.spineObject.isPlaying = this.isPlayState
		landscapeView.context.onChange.add(::onLandscapeContextChange)
		if (this.loaded) {
			applyColorTransform2()
		}

		Platform.mainThreadController.post {
			BuildFlags.showActorPivots.add(::onShowActorPivotsChange)
		}
	}

	override fun doPlayStateChange(isPlay: Boolean) {
		// Only acts while the displayed content is the skeleton object.
		val obj = this.content
		if (obj !is SpineObject) {
			return
		}
		this.spineObject.isPlaying = this.isPlayState
	}

	override fun doRemoved() {
		super.doRemoved()
		// Undoes both subscriptions made in doAdded, the pivot one again through the main thread.
		landscapeView.context.onChange.remove(::onLandscapeContextChange)
		Platform.mainThreadController.post {
			BuildFlags.showActorPivots.remove(::onShowActorPivotsChange)
		}
	}

	private fun onLandscapeContextChange(e: DeltaEvent?) {
		// The cast throws for a null event or delta. Only light or full changes recolour, and only
		// after loading.
		val delta = e?.delta as LandscapeContextDelta
		if ((delta.all || delta.light) && loaded) {
			applyColorTransform2()
		}
	}

	private fun onShowActorPivotsChange(value: Boolean) {
		updatePivotAttachment()
	}

	protected open fun onDeactivate() {}

	open fun getSkinName() = skinName

	fun playAnimation(name: String, loop: Boolean = false, inject: Boolean = false, timeScale: Float = 1f, mixDuration: Float = 0f) =
		playAnimation(0, name, loop, inject, timeScale, mixDuration)

	fun setDirectionMode(value: DirectionMode) {
		directionMode = value
	}

	/**
	 * Promotes the requested activity to current in one guarded step, so a single update event
	 * fires. A missing request is an error.
	 */
	fun enterGoingActivity() {
		check(!isDisposed)
		val goingActivity = this.goingActivity
		if (goingActivity == null) error("goingActivity is null on enter for $name")
		if (this.activity == goingActivity) return
		log("enterGoingActivity() value=${this.goingActivity} for $name")
		runGuarded {
			setActivity(this.goingActivity)
			setGoingActivity(null)
		}
		fireUpdateIfIdle()
	}

	/**
	 * A given angle is normalised, so -90 becomes 270; without one, the angle comes from the
	 * animation on track 0. The idle name is prefixed by the config source's name when there is a
	 * source, and "idle/default" is used when the skeleton lacks it.
	 */
	fun setStand(direction0: Int = -1) {
		standRequested = true
		val angle = if (direction0 != -1) (direction0 + 360) % 360 else getCurrentDirectionAngle()
		val activityAndFrame = ActionsHelper.angleToNameAndDirection(angle)
		val animName = activityAndFrame.first
		val prefix = configSource?.let { "${it.name}/idle/$animName" }
		val requested = prefix ?: "idle/$animName"
		direction = activityAndFrame.second
		val animationName = if (!spineObject.state.hasAnimation(requested)) "idle/default" else requested
		setAnimationFrame(animationName)
	}

	override fun getWorldZ(): Float {
		return super.getWorldZ()
	}

	open fun getAnimationExtent(animName: String): Float = 0f

	fun getDirectionMode() = directionMode

	fun setStandRequested(value: Boolean) {
		standRequested = value
	}

	/**
	 * Retries only entries with no actor, looking each up by name among the parent's children. The
	 * parent must be a container or the cast throws. Children that are missing or not attachable
	 * stay pending.
	 */
	fun registerPendingAttachments() {
		for (entry in attachments.entries) {
			if (entry.value.actor == null) {
				val parent = this.parent as DisplayObjectContainer
				val child = parent.getChildByNameOrNull(entry.key)
				if (child == null || !canAttach(child)) continue
				check(child is SpineActor)
				entry.value.actor = child
				val data = entry.value
				spineObject.attachActorToSlot(data.slot, data.bone, data.mass, data.scale, data.angBias, data.sx, data.sy, data.x, data.y, data.mixDuration, data.discardSlot, child)
			}
		}
	}

	/**
	 * True when the other actor's texture exists and is valid. A valid texture on an unloaded
	 * skeleton throws, and any other case gives false.
	 */
	private fun canAttach(actor: DisplayObject): Boolean {
		check(actor is SpineActor)
		val attachedObject = actor.spineObject
		val texture = attachedObject.texture
		if (texture != null && texture.isValid) {
			if (!attachedObject.isLoaded()) {
				AppLogger.putString("attachment actor", actor.name)
				AppLogger.putString("actor", name)
				throw IllegalStateException("Object to attach is not loaded yet")
			}
			return true
		}
		return false
	}

	/**
	 * Call after loading; activateActor does so.
	 */
	fun updateTurnFlags() {
		turnFlag = spineObject.state.hasAnimation("walk/turn") || spineObject.state.hasAnimation("walk/0_to_45") || spineObject.state.hasAnimation("walk/0_to_45_left")
		has45Animations = spineObject.state.hasAnimation("walk/45") || spineObject.state.hasAnimation("walk/from_45")
	}

	fun setShowPivots(value: Boolean) {
		pivotsVisible = value
	}

	fun isLoaded() = loaded

	override fun isVisible(): Boolean {
		return super.isVisible()
	}

	/**
	 * Projects the ground bone's y at the actor's depth and back. A projector is required, as
	 * projectionScale throws without one.
	 */
	fun getGroundY(): Float {
		val y = spineObject.getBonePosition("ground").values[1]
		val proj = requireProjector()
		return proj.unprojectY(proj.projectY(y * projectionScale, getWorldZ()))
	}

	val projectionScale: Float
		get() {
			val proj = projector ?: throw IllegalStateException("Projector must be available. Use the method after the actor is added to Landscape")
			return scale * proj.scale
		}

	/**
	 * The callback is cleared before it runs, so it may register a new one.
	 */
	fun invokeReleaseCallback() {
		check(releaseFlag.value)
		releaseFlag.value = false
		val callback: (() -> Unit)? = this.releaseCallback
		releaseCallback = null
		callback?.invoke()
	}

	fun setTexturePath(path: String?) {
		texturePath = path
	}

	/**
	 * Marks the activity done only when one is current or pending; setActivityFinished throws if
	 * it is already finished.
	 */
	fun finishActivityIfAny() {
		if (this.activity == null && this.goingActivity == null) {
			return
		}
		setActivityFinished(true)
	}

	/**
	 * For example, dist0 4 at timeScale 1 gives 2, times a world stand offset of -35 gives -70.
	 */
	fun getScaledDistance(dist0: Float): Float {
		val p = BuildFlags.timeScale
		val distance = (dist0 / p) / 2f
		return getWorldStandOffset() * distance
	}

	/**
	 * When a subclass accepts the activity, it must also be the current or pending one and
	 * unfinished.
	 */
	fun canStartActivity(activityId: String): Boolean {
		val b = acceptsActivity(activityId)
		if (b) {
			check(isActivityMatching(activityId))
		}
		return b
	}

	fun setHitProvider(value: HitProvider?) {
		hitProvider = value
	}

	fun getHitProvider(): HitProvider? = hitProvider

	/**
	 * Mirrors the direction code unless the actor faces direction 2
	 */
	fun getDirectionalIndex(code: Int): Int {
		return if (direction == 2) code else Directions.mirror(code)
	}

	/**
	 * Halves the distance after dividing by timeScale, then scales the direction offset. For
	 * example, dist0 6 at timeScale 1 scales the offset by 3.
	 */
	fun getScaledOffset(index: Int, dist0: Float): Vector2 {
		val p = BuildFlags.timeScale
		val distance = (dist0 / p) / 2f
		return getOffsetForDirection(index).mul(distance)
	}

	/**
	 * Only one callback at a time; registering while one is pending fails the check.
	 */
	fun setReleaseCallback(releaseCallback: () -> Unit) {
		check(!releaseFlag.value)
		this.releaseCallback = releaseCallback
		releaseFlag.value = true
	}

	fun getActivity(): String? = this.activity

	fun requireConfigSource(): ConfigSource {
		return checkNotNull(configSource)
	}

	fun getWalkDistance(): Float {
		return walkDistance
	}

	fun setWalkDistance(f: Float) {
		walkDistance = f
	}

	fun getAttachments(): HashMap<String, Attachment> {
		return attachments
	}

	/**
	 * Runs the pending release callback first, then hides the actor, clears pending, marks it
	 * hidden and clears its pseudo depth. Tracks and activity state are cleared last.
	 */
	open fun resetState() {
		if (releaseFlag.value) {
			invokeReleaseCallback()
		}

		setVisible(false)
		setPlay(true)
		this.setPending(false)
		this.hiddenState = true
		this.pseudoZ = Float.NaN

		clearAllTracks()
		clearActivityState()
	}

	/**
	 * Alias for baseActivity, which selects animation prefixes and the run config.
	 */
	var moveAnimation: String
		get() = baseActivity
		set(value) {
			if (baseActivity == value) return
			baseActivity = value
		}

	/**
	 * For direction 1, the base angle is remapped: "/45" names give 135, "/from_45" gives 225, and
	 * "/0" names or a base of 0 give 180. The result is taken into 0..359, so -90 becomes 270.
	 */
	fun getDirectionAngle(animName: String): Int {
		var num = getAngleByAnimation(animName)
		if (direction == 1) {
			if (animName.endsWith("/45")) {
				num = 135
			} else if (animName.endsWith("/from_45")) {
				num = 225
			} else if (animName.endsWith("/0") || num == 0) {
				num = 180
			}
		}
		return (num + 360) % 360
	}

	open fun getTransitionAnimations(cur: String, next: String): Array<String>? {
		return null
	}

	/**
	 * Clears current, pending and finished in one guarded step, so at most one update event fires.
	 * When all three are already clear, nothing fires.
	 */
	fun clearActivityState() {
		if (this.activity != null || this.goingActivity != null || this.activityFinished) {
			runGuarded {
				setActivity(null)
				setGoingActivity(null)
				setActivityFinished(false)
			}
			fireUpdateIfIdle()
		}
	}

	fun setFallbackConfig(value: ActorConfig) {
		defaultConfig = value
	}

	fun getFallbackConfig() = defaultConfig

	/**
	 * Raises the depth around the action so fireUpdateIfIdle stays quiet inside it.
	 */
	private fun runGuarded(actionToGuard: () -> Unit) {
		++guardDepth
		actionToGuard()
		--guardDepth
	}

	fun getCurrentDirectionAngle() = getDirectionAngle(trackAnimNames[0])

	fun isTurning(): Boolean = turnFlag

	fun setStandOffset(value: Float) {
		standOffset = value
	}

	fun isHas45Animation() = has45Animations

	open fun getAngleByAnimation(anim: String, trackTime: Float = 0f, duration: Float = 1f) = 0

	/**
	 * The override config is used, or the default config while walking. With no config name, the
	 * source name is used, extended by its config's name or "walk". For example, source "dog" with
	 * config name "trot" gives "dog/trot/name". A config animationName is returned as is, ignoring
	 * name.
	 */
	fun buildAnimationName(name: String): String {
		var config = overrideConfig
		if (config == null && baseActivity == "walk") {
			config = defaultConfig
		}

		var prefix: String? = config?.name
		if (prefix == null) {
			val source = configSource
			if (source != null) {
				prefix = source.name
				val sourceConfig = source.config
				if (sourceConfig != null) {
					prefix = "$prefix/${sourceConfig.name ?: "walk"}"
				}
			}
		}

		val override = config?.animationName
		return override ?: "${prefix ?: baseActivity}/$name"
	}

	fun setBaseScale(value: Float) {
		baseScale = value
	}

	fun getAngleByTrack(track: SpineTrackEntry): Int {
		val name = track.animationName ?: return 0
		return getAngleByAnimation(name, track.trackTime, track.trackDuration)
	}

	fun getTurnOffset(): Float = turnOffset

	fun runScriptLoaded(s: Script, onFinish: ((Script) -> Unit)? = null) {
		// The script starts only after the skeleton has loaded, and never on a disposed actor.
		loadAsync {
			if (isDisposed) {
				return@loadAsync
			}
			runScript(s, onFinish)
		}
	}

	fun removeSkeletonFromSlot(actorName: String) {
		// Throws when no attachment is stored under that name.
		val attached = checkNotNull(this.attachments.remove(actorName))
		val slot = attached.slot
		spineObject.removeSkeletonFromSlot(slot)
	}

	/**
	 * 0 and 180 use the horizontal stand offset times zScale, and 90 and 270 the vertical turn
	 * offset. 45, 135, 225 and 315 use the diagonal legs; a value such as 60 fails the check. The
	 * offset is then rotated to the angle and scaled by base scale and timeScale.
	 */
	fun getOffsetForDirection(direction: Int): Vector2 {
		val offset = when (direction) {
			0, 180 -> Vector2(standOffset * this.zScale, 0.0f)
			90, 270 -> Vector2(0.0f, turnOffset)
			else -> {
				val diagonalIndex = direction - 45
				check(diagonalIndex % 90 == 0 && diagonalIndex / 90 <= 3)
				Vector2(this.diagonalOffset, this.diagonalOffset)
			}
		}
		return offset.rotate(ActionsHelper.angleToRadians(direction)).mul(getBaseScale()).mul(BuildFlags.timeScale)
	}


	fun activateActor() {
		val spineObject: SpineObject = this.spineObject
		spineObject.isPlaying = true
		spineObject.useCulling = true

		// Drops every post-update listener left from earlier use before the actor is readied
		// again.
		spineObject.onPostUpdate.removeAll()

		applyColorTransform2()

		vx = 0f
		setVisible(true)
		// The onDeactivate hook is called here, before the actor is marked pending and shown as
		// not hidden.
		onDeactivate()
		setPending(true)
		this.hiddenState = false
		updateTurnFlags()
		resetDirectionCode()
		updatePivotAttachment()
		onSetupComplete()
	}

	/**
	 * Records the name and entry for the track and applies them at once with update(0).
	 */
	fun setAnimation(trackIndex: Int = 0, name: String, loop: Boolean = false, inject: Boolean = false): SpineTrackEntry {
		val track = spineObject.setAnimation(trackIndex, name, loop, inject)
		trackAnimNames[trackIndex] = name
		trackEntries[trackIndex] = track
		spineObject.update(0f)
		return track
	}

	override fun setVisible(value: Boolean) {

		// Recolours only when the actor becomes visible while on a stage; repeated values return
		// early.
		val old = super.isVisible()
		if (old == value) {
			return
		}
		super.setVisible(value)
		if (value && stage != null) {
			applyColorTransform2()
		}

	}

	override fun setWorldZ(value: Float) {
		// A NaN depth fails the check. Colour is recomputed only after the depth moves more than
		// 50 from the last recolour. For example, from 0 a move to 60 recolours, while a move to
		// 30 does not.
		if (value == super.getWorldZ()) {
			return
		}
		check(!value.isNaN()) { "Check failed." }
		super.setWorldZ(value)
		if (abs(this.lastWorldZ - value) > 50f) {
			this.lastWorldZ = value
			applyColorTransform2()
		}
	}

	/**
	 * With a tint, the content is tinted by the context colour blended toward tintColor by
	 * tintAlpha, then multiplied by the "light" transform. Without one, plain context light is
	 * applied.
	 */
	open fun applyColorTransform2() {
		if (!drawEnabled) {
			return
		}
		val ratio = getWorldZ() / landscapeView.camera.depthScale
		val transform = content.requestColorTransform()
		if (!tintAlpha.isNaN()) {
			val colorTransform = createColorTransform()
			setColorTransformTint(transform, blendColors(contextState.color, tintColor, tintAlpha))
			applyLight(context, colorTransform, ratio, "light")
			multiplyColorTransforms(transform, colorTransform, transform)
		}
		else {
			applyLight(landscapeView.context, transform, ratio)
		}
		content.applyColorTransform()
	}

	val frameIndexForDirection get() = mapToDirection(directionCode)

	/**
	 * The world stand offset already includes timeScale, which is divided back out. For example,
	 * offset 35 at base scale 1 with a 1-second animation gives 35.
	 */
	fun computeTransitionDuration(): Float {
		val animationName = buildAnimationName(getDefaultFrameKey())
		val baseDuration = spineObject.state.getAnimationDuration(animationName)
		return abs(getWorldStandOffset()) * baseDuration / BuildFlags.timeScale
	}

	/**
	 * Unlike setEmptyAnimation, this keeps the track's name, skips the immediate update, and uses
	 * trackDuration as the mix time.
	 */
	fun stopAnimation(trackIndex: Int, trackDuration: Float = 0f) {
		spineObject.state.setEmptyAnimation(trackIndex, trackDuration)
		this.trackEntries[trackIndex] = null
	}

	fun getTrackAnimNames() = trackAnimNames

	open fun getLayerIndex() = this.layerIndex

	/**
	 * A matching pending activity is cleared first. Replacing one current activity with another
	 * fails the check; setting null always passes.
	 */
	fun setActivity(activityRef: String?) {
		if (this.goingActivity == activityRef) {
			runGuarded {
				setGoingActivity(null)
			}
		}
		if (this.activity == activityRef) {
			return
		}
		log("activity=${activityRef} for $name")
		check(activityRef == null || this.activity == null) { "Unexpected activity overwrite, field=${this.activity}, value=$activityRef for $name" }
		this.activity = activityRef
		fireUpdateIfIdle()
	}

	fun getTrackEntries() = trackEntries

	/**
	 * For example, 40 frames and a fraction of 0.5 give frame 20.
	 */
	fun getFrameIndex(track: SpineTrackEntry, trackIndex: Int): Int {
		return (track.frameCount * getFrameFraction(trackIndex)).toInt()
	}

	fun setActivityFinished(value: Boolean) {
		// Finishing twice throws, while clearing an already clear flag just returns.
		check(!(this.activityFinished && value)) { "Finishing activity for the second time for ${this.name}" }
		if (this.activityFinished == value) {
			return
		}
		this.activityFinished = value
		fireUpdateIfIdle()
	}

	fun mapToDirection(index: Int): Int {
		return if (direction == 2) index else Directions.mirror(index)
	}

	/**
	 * Half way through for the code that maps to 2, otherwise the start.
	 */
	open fun getFrameFraction(trackIndex: Int) = if (mapToDirection(trackIndex) == 2) 0.5f else 0f

	fun setAnimation(name: String, loop: Boolean = false, inject: Boolean = false): SpineTrackEntry {
		return setAnimation(0, name, loop, inject)
	}

	open fun resetDirectionCode() {
		setDirectionCode(0)
	}

	fun getAtlasName() = atlasName

	/**
	 * Locomotion set for walk and run together; subclasses can widen it.
	 */
	open fun getLocomotionAnimations(): Set<String> {
		return animationSet("walk") + animationSet("run")
	}

	/**
	 * Before loading it does nothing. Slots not listed keep their current transform.
	 */
	fun applyLightSlots(lightSlots: Array<String>) {
		if (!loaded) {
			return
		}
		val ratio = getWorldZ() / landscapeView.camera.depthScale
		val transform = spineObject.requestColorTransform()
		applyLight(context, transform, ratio, "light")
		for (slot in this.slotNames) {
			val slotUsesTransform = lightSlots.contains(slot)
			if (slotUsesTransform) {
				spineObject.setSlotColorTransform(slot, transform, false)
			}
		}
	}

	/**
	 * Mirrors the scaled bone offset's x by the direction's sign.
	 */
	fun getScaledBoneOffset(name: String): Vector2 {
		val offset = getBoneOffset(name)
		offset.values[0] = offset.values[0] * Directions.toSign(direction)
		return offset
	}

	fun setLoopAnimation(value: String?) {
		loopAnimation = value
	}

	/**
	 * Shows the "spot_red" attachment in a "pivot" slot when pivots are shown globally or
	 * highlighted. Skeletons without that slot are left alone.
	 */
	protected fun updatePivotAttachment() {
		if (spineObject.skeleton.hasSlot("pivot")) {
			spineObject.setAttachment("pivot", if (BuildFlags.showActorPivots.value || pivotHighlight) "spot_red" else "")
		}
	}

	/**
	 * Slot placement for an attached actor; actor stays null until the actor can be attached.
	 */
	data class Attachment(
		var slot: String,
		var bone: String,
		val mass: Float,
		val scale: Float,
		val angBias: Float,
		val sx: Float,
		val sy: Float,
		val x: Float,
		val y: Float,
		val mixDuration: Float,
		val discardSlot: Boolean,
		var actor: SpineActor?
	)

	enum class InertiaMode {
		INERTIA,
		NO_INERTIA
	}

	/**
	 * Stored by setDirectionMode and read by getDirectionMode.
	 */
	enum class DirectionMode {
		BY_DIRECTION,
		BY_ANIMATION
	}
}
