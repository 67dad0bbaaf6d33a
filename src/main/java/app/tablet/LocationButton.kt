/*
 * Draws a header button showing the current location's name, an optional description line, a
 * geo-location arrow and, in some modes, a search icon. Its horizontal content comes from
 * createContainer, and the two labels sit in a vertical column inside it. While on the stage it
 * listens to control-manager changes to recolor, to motion events to track pressing, and to
 * location changes to run refreshLayout. refreshLayout computes the width left for the labels,
 * fits their text, toggles the icons and reapplies colors. A tap, or a release inside the button,
 * clears any highlight and dispatches motionDispatcher. animateY slides the button vertically with
 * a lazily created 250 ms tween.
 */
package app.tablet

import animation.PropertyTween

import rs.lib.mp.gl.ui.AlphaSkin

import header.HeaderView

import layout.HorizontalLayout
import layout.VerticalLayout

import locale.AppFlags

import logging.AppLogger

import resources.AppResources

import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.severe
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.Sprite
import text.TextUtil
import rs.lib.mp.ui.RsButton
import rs.lib.mp.ui.RsFlowContainer

import text.TextField
import text.TextFieldFactory

import tweens.TweenFactory

/**
 * The content passed to the superclass is built by createContainer before init runs, so init can
 * cast it to RsFlowContainer.
 */
class LocationButton(private val view: HeaderView) : RsButton(createContainer()) {
    @JvmField
    var motionDispatcher = Signal()
    private var buttonName = "LocationButton"
    private var locationContainer: RsFlowContainer
    private val nameLabel: TextField
    private val subtitleLabel: TextField
    private var searchIcon: Sprite? = null
    private val geoIcon: Sprite
    private val lazyTween = lazy { createTween() }
    /**
     * NaN until the first animateY, which therefore snaps into place before tweening.
     */
    private var yPosition = Float.NaN
    private var alphaKey: String? = null
    private var colorKey: String? = null
    private var isPressed = false
    private var highlighted = false
    private var maxWidth = Float.NaN
    private val eventListener: (Event) -> Unit
    private val colorListener: EventListener<Any?>
    private val motionListener: EventListener<MotionEvent>

    init {
        setInteractive(true)
        setFocusable(true)
        setFeedbackEnabled(true)

        val uiAtlas = AppResources.getInstance().getUiAtlas()
        val stageController = view.getStage().getControlManager()
        val displayScale = stageController.getScale()

        // Casting relies on createContainer having built the content with a HorizontalLayout.
        val containerLayout = (requireNotNull(getContent()) as RsFlowContainer).getLayout() as HorizontalLayout
        containerLayout.setGap(8f * displayScale)
        containerLayout.setPaddingLeft(16f * displayScale)
        containerLayout.setPaddingRight(16f * displayScale)

        geoIcon = Sprite(uiAtlas.getTexture("geo-location-arrow"))
        (getContent() as RsFlowContainer).addChild(geoIcon)

        val textStyles = stageController.getFonts()

        val columnHorizontal = VerticalLayout()
        // A negative gap pulls the name and subtitle closer together.
        columnHorizontal.setGap(-2f * displayScale)
        columnHorizontal.setAlign(4)

        locationContainer = RsFlowContainer(columnHorizontal)
        locationContainer.setName("location")
        (getContent() as RsFlowContainer).addChild(locationContainer)

        nameLabel = TextFieldFactory.create(textStyles.getTitleStyle())
        nameLabel.setText("?")
        locationContainer.addChild(nameLabel)

        subtitleLabel = TextFieldFactory.create(textStyles.getSubtitleStyle())
        subtitleLabel.setText("?")
        // Stays hidden until refreshLayout finds a description for a defined location.
        subtitleLabel.setVisible(false)
        locationContainer.addChild(subtitleLabel)

        invalidateContent()

        val isEditMode = view.getViewMode() == 2
        val screenMode = view.getScreen().getScreenMode()
        // The search icon exists only outside view mode 2 and in screen mode 0; otherwise
        // searchIcon stays null, hence the safe calls below.
        if (!isEditMode && screenMode == 0) {
            val icon = Sprite(uiAtlas.getTexture("search"))
            searchIcon = icon
            (getContent() as RsFlowContainer).addChild(icon)
        }

        eventListener = { _ ->
            refreshLayout()
        }

        colorListener = object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                updateColors()
            }
        }

        motionListener = object : EventListener<MotionEvent> {
            override fun onEvent(value: MotionEvent) {
                if (!isInteractive()) {
                    return
                }
                when {
                    // A second pointer cancels the press and consumes the event.
                    value.getPointerCount() > 1 -> {
                        setPressedState(false)
                        value.setConsumed(true)
                    }
                    value.isDown() -> onPress()
                    value.isMove() -> updateHitState()
                    // Release logic runs first, then the up event is consumed.
                    value.isUp() -> { onRelease(); value.setConsumed(true) }
                }
            }
        }
    }

    private val tween: PropertyTween
        get() = lazyTween.value

    private fun createTween(): PropertyTween {
        val yTween = TweenFactory.forY(this)
        yTween.setDuration(250L)
        return yTween
    }

    // Focused buttons are drawn opaque white, otherwise the theme's color and alpha apply
    private fun updateColors() {
        val stageController = requireNotNull(getStage()).getControlManager()
        val focused = isFocused()
        val activeTint: Int
        if (focused) {
            activeTint = 0xFFFFFF
        } else {
            // requireNotNull throws when the button is unfocused and no color key was set; the
            // alpha key has the same rule.
            val key = requireNotNull(colorKey)
            activeTint = stageController.getColor(key)
        }
        val activeOpacity = if (focused) 1f else {
            val alphaVal = requireNotNull(alphaKey)
            stageController.getAlpha(alphaVal)
        }
        // A disabled world halves opacity, e.g. alpha 0.8 becomes 0.4.
        val evaluatedOpacity = if (isWorldEnabled) activeOpacity else activeOpacity * 0.5f
        nameLabel.setMultColor(activeTint)
        nameLabel.setAlpha(evaluatedOpacity)
        subtitleLabel.setMultColor(activeTint)
        subtitleLabel.setAlpha(evaluatedOpacity)
        geoIcon.setColor(activeTint)
        geoIcon.setAlpha(evaluatedOpacity)
        searchIcon?.setColor(activeTint)
        searchIcon?.setAlpha(evaluatedOpacity)
    }

    /**
     * Clears a highlight only when one is active, but always dispatches motionDispatcher.
     */
    private fun resetHighlight() {
        if (highlighted) {
            unhighlight()
        }
        motionDispatcher.dispatch()
    }

    private fun onPress() {
        setPressedState(true)
    }

    private fun onRelease() {
        setPressedState(false)
        // A release outside the hit area only ends the press.
        if (!isHit()) {
            return
        }
        resetHighlight()
    }

    private fun updateHitState() {
        // The drawn pressed state holds only while pressing and while the pointer is still over
        // the button.
        val shouldHit = isPressed && isHit()
        setPressed(shouldHit)
    }

    private fun setPressedState(isPressed: Boolean) {
        // Equal states return early, so repeated downs or ups do not redo the hit update.
        if (this.isPressed == isPressed) {
            return
        }
        this.isPressed = isPressed
        updateHitState()
    }

    override fun isFocused(): Boolean {
        return super.isFocused()
    }

    fun highlight() {
        highlighted = true
        // The flag is recorded even without a stage, but the skin and layout update are skipped.
        if (getStage() == null) {
            return
        }
        (getSkin() as AlphaSkin).highlight()
        refreshLayout()
    }

    fun unhighlight() {
        // Unhighlighting an unhighlighted button reports a severe error and changes nothing.
        if (!highlighted) {
            severe("Not in highlight state")
            return
        }
        highlighted = false
        (getSkin() as AlphaSkin).unhighlight()
        refreshLayout()
    }

    override fun handleTap(e: InteractionEvent) {
        resetHighlight()
        e.consumed = true
    }

    override fun handleLongTap(e: InteractionEvent) {
    }

    override fun doSetInteractive(interactive: Boolean) {
        if (getStage() == null) {
            return
        }
        refreshLayout()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Each listener added here is removed in doStageRemoved, so they exist only while the
        // button is on a stage.
        requireNotNull(getStage()).getControlManager().getOnChange().add(colorListener)
        getOnMotion().add(motionListener)
        view.getModel().getLocation().onChange.addListener(eventListener)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        requireNotNull(getStage()).getControlManager().getOnChange().remove(colorListener)
        getOnMotion().remove(motionListener)
        view.getModel().getLocation().onChange.removeListener(eventListener)
    }

    fun getNameLabel(): TextField = nameLabel

    override fun setFocused(enabled: Boolean) {
        super.setFocused(enabled)
        updateColors()
    }

    /**
     * A new key has no effect until the next updateColors.
     */
    fun setAlphaKey(key: String?) {
        if (alphaKey == key) {
            return
        }
        alphaKey = key
    }

    fun setColorKey(colorKey: String?) {
        if (this.colorKey == colorKey) {
            return
        }
        this.colorKey = colorKey
    }

    fun animateY(y: Float) {
        if (yPosition == y) {
            return
        }
        // The first call snaps to y; the tween is still started afterwards toward the same value.
        if (yPosition.isNaN()) {
            setY(y)
        }
        yPosition = y
        tween.setTargetValue(y)
        if (tween.isRunning()) {
            tween.cancel()
        }
        tween.start()
    }

    /**
     * Example at scale 2: width starts at 800; a 48-wide search icon leaves 800 − (48 + 48) = 704;
     * a visible 40-wide geo icon with a 16 gap leaves 648.
     */
    fun refreshLayout() {
        val weatherStage = view.getModel()
        val weatherStationInfo = weatherStage.getLocation()
        val location = weatherStationInfo.findInfo()
        val stageController = requireStage().getControlManager()
        val displayScale = stageController.getScale()
        val gapUnit = 8 * displayScale
        // Width left for the labels once the icons are placed
        var overallAvailableWidth = 400 * displayScale
        val inlinePadding = 12 * displayScale
        searchIcon?.let {
            overallAvailableWidth -= it.width + inlinePadding * 2
        }
        // This reads the geo icon's visibility from the previous call, since it is updated further
        // down.
        if (geoIcon.isVisible()) {
            overallAvailableWidth = overallAvailableWidth - geoIcon.width - gapUnit
        }
        maxWidth = overallAvailableWidth
        // A budget under 10 is reported as an error but layout still proceeds.
        if (overallAvailableWidth < 10) {
            val splitDebugInfo = "HeaderLocationButton.maxWidth is small, maxWidth=${overallAvailableWidth}, getIconWidth()=${getWidth()}, gap=${gapUnit}, searchIcon=${searchIcon?.width ?: "null"}, geoLocationIcon=${geoIcon.width}"
            AppLogger.reportError(IllegalStateException(splitDebugInfo))
        }
        nameLabel.setAlignment(2)
        val displayText = location?.name ?: "?"
        val weatherInfo = weatherStationInfo.getResolvedInfo()
        val extraText = weatherInfo?.getDescription()
        // An undefined location on an interactive button shows a translated search prompt instead
        // of the name.
        val adjustedTitle = if (weatherStationInfo.isUndefined() && isInteractive()) AppFlags.translate("Tap to search for a location") else displayText
        val secondaryVisible = extraText != null && !weatherStationInfo.isUndefined()
        if (nameLabel.getText() != adjustedTitle) {
            nameLabel.setText(adjustedTitle)
        }
        if (subtitleLabel.isVisible() != secondaryVisible) {
            subtitleLabel.setVisible(secondaryVisible)
        }
        // Text is fitted to maxWidth after being set, so the fitted result is what gets displayed.
        TextUtil.fitText(nameLabel, adjustedTitle, maxWidth)
        if (subtitleLabel.isVisible()) {
            TextUtil.fitText(subtitleLabel, extraText, maxWidth)
        }
        locationContainer.invalidate()
        locationContainer.validate()
        geoIcon.setVisible(weatherStationInfo.isGeoLocation)
        searchIcon?.setVisible(isInteractive())
        updateColors()
        // The content is invalidated and validated before the button, so the button's own
        // validation sees updated child sizes.
        requireNotNull(getContent()).invalidate()
        requireNotNull(getContent()).validate()
        invalidateContent()
        validate()
    }

    override fun doAfterChildrenAdded() {
        // This callback needs a stage, because refreshLayout reads the scale and colors from it.
        if (getStage() == null) {
            throw IllegalStateException("stage is null")
        }
        refreshLayout()
    }

    override fun getDebugName(): String {
        return buttonName
    }

    companion object {
        private fun createContainer(): RsFlowContainer {
            val columnLayout = HorizontalLayout()
            columnLayout.setVerticalAlign(2)
            val holder = RsFlowContainer(columnLayout)
            holder.setName("container")
            return holder
        }
    }
}
