package header

import app.preload.SettingsModel
import app.tablet.MainScreen
import app.ui.MapLayer
import app.ui.PictureView
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Quad

/**
 * The header bar at the top of the HUD: a dark bar under the system status bar with the selected
 * location's name. Tapping the name asks the screen's navigator for the location search.
 */
class BottomPanel(private val context: SettingsModel) : PictureView() {
    private val background = Quad().apply {
        name = "headerBackground"
        color = 0
        alpha = 0.4f
    }

    /**
     * The location name button; it takes the focus when the header is focused.
     */
    val locationButton = MapLayer()

    private var statusBarHeight = 0f

    private val locationListener: (Any?) -> Unit = { updateTitle() }

    private val tapListener: (Any?) -> Unit = { findScreen()?.getNavigator()?.openLocationSearch() }

    init {
        name = "header"
        addChild(background)
        locationButton.name = "headerLocation"
        locationButton.setFocusable(true)
        locationButton.onClick.add(tapListener)
        addChild(locationButton)
        context.dataModel.onChange.add(locationListener)
        updateTitle()
    }

    fun getDefaultFocusButton(): MapLayer = locationButton

    /**
     * The height of the system status bar the header spans at its top.
     */
    fun setStatusBarHeight(value: Float) {
        if (statusBarHeight == value) return
        statusBarHeight = value
        invalidate()
    }

    fun setPanelHeight(value: Float) = setStatusBarHeight(value)

    fun getStatusBarHeight(): Float = statusBarHeight

    private fun updateTitle() {
        val name = context.dataModel.findInfo()?.name
        locationButton.label.setText(name ?: "?")
        locationButton.invalidate()
        invalidate()
    }

    private fun findScreen(): MainScreen? {
        var p: DisplayObject? = parent
        while (p != null) {
            if (p is MainScreen) return p
            p = p.parent
        }
        return null
    }

    override fun doLayout() {
        val w = getWidth()
        val h = getHeight()
        background.x = 0f
        background.y = 0f
        background.setSize(w, h)
        locationButton.validate()
        val barHeight = (h - statusBarHeight).coerceAtLeast(0f)
        locationButton.x = ((w - locationButton.getWidth()) / 2f).coerceAtLeast(0f)
        locationButton.y = statusBarHeight + (barHeight - locationButton.getHeight()) / 2f
    }

    override fun doBeforeChildrenDispose() {
        context.dataModel.onChange.remove(locationListener)
        locationButton.onClick.remove(tapListener)
        super.doBeforeChildrenDispose()
    }
}
