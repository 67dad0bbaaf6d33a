package app.ui

import layout.Layout
import rs.core.event.Signal
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.TextureImage
import rs.lib.mp.ui.RsButton
import text.FontStyle
import text.TextField

/**
 * A HUD button with an optional icon and a text label, laid out in a row between paddings. A
 * fixed button size makes it square and centres its content; otherwise it measures its content.
 * Its skin comes from its style name ([applyStyle]), applied when it first reaches the stage.
 * A tap runs [doClick], which dispatches [onClick] with the button.
 */
open class MapLayer : RsButton() {
    /**
     * Fires with this button on every click.
     */
    val onClick = Signal()

    val onAction: Signal
        get() = onClick

    val clickEvent: Signal
        get() = onClick

    /**
     * Fires with this button after each layout, when its size and content may have changed.
     */
    val onChange = Signal()

    private var icon: TextureImage? = null
    private var iconCentered = false
    private var buttonSize = Float.NaN
    private var paddingX = DEFAULT_PADDING
    private var paddingY = DEFAULT_PADDING
    private var alignment = Layout.CENTER
    private var styleName: String? = null
    private var foregroundStyle: String? = null
    private var minWidth = 0f
    private var minHeight = 0f
    private var highlighted = false

    /**
     * The text of the button; it takes no room while empty.
     */
    @get:JvmName("labelValue")
    val label: TextField = TextField(FontStyle(FONT_SIZE))

    init {
        addChild(label)
    }

    fun getLabel(): TextField = label

    /**
     * Readies the label for text: visible and left of any icon.
     */
    fun initText() {
        label.isVisible = true
        invalidate()
    }

    /**
     * The label's text style; setting its font restyles the label.
     */
    fun getLabelStyle(): LabelStyle = LabelStyle()

    inner class LabelStyle {
        fun getFont(): FontStyle = label.fontStyle

        fun setFont(value: FontStyle) {
            if (label.fontStyle == value) return
            label.fontStyle = value
            label.invalidate()
            invalidate()
        }
    }

    private var selectable = false

    /**
     * A selectable button can be chosen with the focus keys like a list item.
     */
    fun setSelectable(value: Boolean) {
        selectable = value
        if (value) setFocusable(true)
    }

    fun isSelectable(): Boolean = selectable

    fun getTextField(): TextField = label

    fun setText(text: String?) = setTitle(text)

    /**
     * The label's font; under the "color" foreground style its colour stays white, so the
     * button's colour ([setColor]) is the text colour.
     */
    fun setFontStyle(style: FontStyle) {
        label.fontStyle = if (foregroundStyle == FOREGROUND_COLOR) style.copy(color = 0xffffff) else style
        invalidate()
    }

    /**
     * "color" draws the label in the button's colour (see [setFontStyle]); other styles keep the
     * font's own colour.
     */
    fun setForegroundStyle(value: String?) {
        foregroundStyle = value
        setFontStyle(label.fontStyle)
    }

    /**
     * "alpha" gives the button the stage's translucent background (its background colour and
     * alpha properties); any other style a fully transparent one.
     */
    fun setBackgroundStyle(value: String?) {
        val skin = AlphaSkin()
        skin.setColorKey("backgroundColor")
        if (value == BACKGROUND_ALPHA) {
            skin.setAlphaKey("backgroundAlpha")
        } else {
            skin.setBackgroundAlpha(0f)
        }
        setSkin(skin)
    }

    /**
     * Sets the label text.
     */
    fun setTitle(text: String?) {
        label.setText(text)
        invalidate()
    }

    fun getIcon(): TextureImage? = icon

    fun setIcon(value: TextureImage?) {
        val old = icon
        if (old === value) return
        if (old != null && old.parent === this) removeChild(old)
        icon = value
        if (value != null) addChild(value)
        invalidate()
    }

    /**
     * A centred icon sits in the middle of the button whatever the label and alignment.
     */
    fun setIconCentered(value: Boolean) {
        iconCentered = value
        invalidate()
    }

    /**
     * Makes the button a square of [value]; NaN measures it from its content again.
     */
    fun setButtonSize(value: Float) {
        buttonSize = value
        setSize(value, value)
    }

    /**
     * Back to the default padding and centred content.
     */
    fun applyDefaultLayout() {
        setPaddingX(DEFAULT_PADDING)
        setPaddingY(DEFAULT_PADDING)
        setAlignment(Layout.CENTER)
    }

    fun setPaddingX(value: Float) {
        paddingX = value
        invalidate()
    }

    fun setPaddingY(value: Float) {
        paddingY = value
        invalidate()
    }

    fun setPadding(value: Float) {
        setPaddingX(value)
        setPaddingY(value)
    }

    /**
     * The button measures at least this wide.
     */
    fun setMinWidth(value: Float) {
        minWidth = value
        invalidate()
    }

    fun setMinHeight(value: Float) {
        minHeight = value
        invalidate()
    }

    /**
     * Open is the focused state of the button, under the name the panels use.
     */
    var isOpen: Boolean
        get() = isFocused()
        set(value) {
            setFocused(value)
        }

    /**
     * Fires with the new open (focus) state.
     */
    fun getOnOpenChange(): Signal = onFocusChange

    fun getOnFocusChange(): Signal = onFocusChange

    fun isHighlighted(): Boolean = highlighted

    /**
     * A highlighted button marks the chosen one of a group: its skin is drawn opaque.
     */
    fun setHighlighted(value: Boolean) {
        if (highlighted == value) return
        highlighted = value
        (getSkin() as? AlphaSkin)?.let { if (value) it.highlight() else it.unhighlight() }
        updateColor()
    }

    /**
     * Paints the icon in the stage's foreground colour (control property "color"); without one the
     * icon keeps its colour. Runs on stage addition and when the highlight changes.
     */
    open fun updateColor() {
        val i = icon ?: return
        val controls = stage?.textureCache ?: return
        val color = controls.getIntProperty(COLOR_KEY)
        if (color != -1) i.setColor(color)
    }

    /**
     * Horizontal placement of the content: [Layout.START], [Layout.CENTER] or [Layout.END].
     */
    fun setAlignment(value: Int) {
        alignment = value
        invalidate()
    }

    open fun getStyleName(): String? = styleName

    open fun setStyleName(value: String?) {
        styleName = value
    }

    /**
     * The skin name is the style name.
     */
    open fun getSkinName(): String? = getStyleName()

    open fun setSkinName(value: String) = setStyleName(value)

    /**
     * Gives the button the skin of its style: a background whose colour and alpha are the stage's
     * control properties; a "Transparent" style gets a fully transparent one.
     */
    fun applyStyle() {
        val name = getSkinName() ?: return
        val skin = AlphaSkin()
        skin.setColorKey("backgroundColor")
        if (name.contains("Transparent")) {
            skin.setBackgroundAlpha(0f)
        } else {
            skin.setAlphaKey("backgroundAlpha")
        }
        setSkin(skin)
    }

    override fun doStageAdded() {
        if (getSkin() == null) applyStyle()
        // A skin applied here takes the highlight set before.
        if (highlighted) (getSkin() as? AlphaSkin)?.highlight()
        super.doStageAdded()
        updateColor()
    }

    override fun handleTap(e: InteractionEvent) {
        super.handleTap(e)
        doClick()
    }

    /**
     * Runs on a click; dispatches [onClick] with this button.
     */
    protected open fun doClick() {
        onClick.dispatch(this)
    }

    override fun doLayout() {
        val i = icon
        val iconWidth = if (i != null && i.isVisible) i.width else 0f
        val iconHeight = if (i != null && i.isVisible) i.height else 0f
        val hasLabel = label.isVisible && label.getText().isNotEmpty()
        if (hasLabel) label.validate()
        val labelWidth = if (hasLabel) label.getWidth() else 0f
        val labelHeight = if (hasLabel) label.getHeight() else 0f
        val gap = if (iconWidth > 0f && hasLabel) paddingX else 0f
        val contentWidth = iconWidth + gap + labelWidth
        val contentHeight = maxOf(iconHeight, labelHeight)
        setMeasuredSize(maxOf(contentWidth + 2 * paddingX, minWidth), maxOf(contentHeight + 2 * paddingY, minHeight))
        val w = getWidth()
        val h = getHeight()
        var x = when (alignment) {
            Layout.START -> paddingX
            Layout.END -> w - paddingX - contentWidth
            else -> (w - contentWidth) / 2f
        }
        if (i != null) {
            if (iconCentered) {
                i.x = (w - iconWidth) / 2f
            } else {
                i.x = x
                x += iconWidth + gap
            }
            i.y = (h - iconHeight) / 2f
        }
        if (hasLabel) {
            label.x = x
            label.y = (h - labelHeight) / 2f
        }
        when (val s = getSkin()) {
            is Quad -> s.setSize(w, h)
            is PictureView -> s.setSize(w, h)
        }
        onChange.dispatch(this)
    }

    companion object {
        const val FONT_SIZE = 16f
        const val DEFAULT_PADDING = 8f
        const val BACKGROUND_ALPHA = "alpha"
        const val FOREGROUND_COLOR = "color"
        const val COLOR_KEY = "color"
    }
}
