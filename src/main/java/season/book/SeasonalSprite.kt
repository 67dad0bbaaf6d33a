/*
 * Colors a landscape display object by season and can forward its pointer interactions.
 * Attachment, and each delta that is full or changes the season, run updateSnowAppearance. Items
 * with a "snow_mc" or "snow" child get that child shown or hidden and separate color transforms
 * for it and the body. Other items get one color transform filled for either the base frame or
 * "snow", plus an optional alpha override. When interactive, doAttach registers the container with
 * an InteractionHandler, whose events are passed on through touchEvents.
 */
package season.book

import app.landscape.tasks.AbstractLandscapeTask
import context.LandscapeDelta
import context.fillColorTransform
import interaction.InteractionHandler
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.StationItem

/**
 * Sprite whose colors follow the landscape season.
 * Items may have a "snow" frame that is shown in winter and a base frame ("ground" by default).
 */
open class SeasonalSprite(name: String, scale: Float): AbstractLandscapeTask(name) {
	/**
	 * Read only in doAttach and doDispose, so it must be set before attaching for the handler to
	 * be registered and later disposed.
	 */
	@JvmField
	var interactive = false

	/**
	 * If true, the snow frame is used regardless of the season.
	 */
	private var forceSnow = false

	/**
	 * If true, the snow frame is used in winter.
	 */
	@JvmField
	var onlyInWinter = false
	private var hitRect: StationItem? = null
	private val touchEvents = EventDispatcher()

	/**
	 * Frame name passed to fillColorTransform whenever the snow frame is not chosen.
	 */
	private var baseFrame = "ground"
	/**
	 * May be nan, then ignored.
	 */
	private var alphaOverride: Float = Float.NaN

	private val interactionHandler = InteractionHandler()
	/**
	 * Sends each interaction event to touchEvents, so callers subscribe through getTouchEvents
	 * rather than through the handler.
	 */
	private val interactionListener = object: InteractionHandler.Listener {
		override fun onInteraction(e: InteractionEvent) {
			getTouchEvents().dispatch(e)
		}
	}

	init {
		super.baseScale = scale
	}

	override fun doDispose() {
		if (interactive) {
			interactionHandler.dispose()
		}
	}

	/**
	 * Only full updates and season changes can alter the snow look, so other deltas are ignored.
	 */
	override fun onDelta(delta: LandscapeDelta) {
		if (!delta.all && !delta.seasonChanged) {
			return
		}
		updateSnowAppearance()
	}

	protected open fun updateSnowAppearance() {
		val item = displayObject ?: return
		val baseFrame = baseFrame
		// Snow is chosen when forced, or when onlyInWinter is set and the season is winter; with
		// both flags false the base frame is used even in winter.
		val frameName = if (!forceSnow && (!onlyInWinter || getContext().season != "winter")) baseFrame else "snow"
		val mc = getContainer()
		var snow: DisplayObject? = mc.getChildByNameOrNull("snow_mc")
		if (snow == null) snow = mc.getChildByNameOrNull("snow")
		// Items with a snow child ignore frameName and alphaOverride: the child shows when forced
		// or in winter, and the body always gets the world color transform.
		if (snow != null) {
			var body: DisplayObject? = mc.getChildByNameOrNull("body_mc")
			if (body == null) body = mc.getChildByNameOrNull("body") as DisplayObject
			val isWinter = getContext().season == "winter"
			snow.setVisible(forceSnow || isWinter)
			if (!forceSnow && !isWinter) {
				setColorTransformOf(body, getWorldTransform())
				return
			}
			setColorTransformOfFrame(snow, getWorldTransform(), "snow")
			setColorTransformOf(body, getWorldTransform())
			return
		}
		// NaN means no override, and the item's alpha is left as it is.
		if (!alphaOverride.isNaN()) {
			item.setAlpha(alphaOverride)
		}
		val transform = item.requestColorTransform()
		getContext().fillColorTransform(transform, getWorldTransform(), frameName)
		item.applyColorTransform()
	}

	fun getTouchEvents(): EventDispatcher {
		return touchEvents
	}

	fun setAlphaOverride(alphaOverride: Float) {
		this.alphaOverride = alphaOverride
	}

	/**
	 * A sprite seen through water shows at a lower alpha.
	 */
	fun setUnderWater(value: Boolean) {
		setAlphaOverride(if (value) 0.6f else Float.NaN)
	}

	fun setHitRect(rect: StationItem?) {
		hitRect = rect
	}

	fun setBaseFrame(value: String) {
		baseFrame = value
	}

	fun setForceSnow(value: Boolean) {
		forceSnow = value
	}

	override fun doAttach() {
		val item = displayObject ?: return
		if (item is DisplayObjectContainer) {
			val mc = item as DisplayObjectContainer
			mc.setInteractive(interactive)
			if (interactive) {
				val hitRect1 = hitRect
				if (hitRect1 != null) {
					mc.hitRect = hitRect1
				}
				interactionHandler.add(mc, interactionListener)
			}
		}
		updateSnowAppearance()
	}
}
