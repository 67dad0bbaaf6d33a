package app.tablet

import app.landscape.tasks.Landscape
import app.ui.MapLayer
import layout.VerticalLayout
import locale.AppFlags
import tweens.TweenFactory

/**
 * The landscape view buttons: one button per view (orientation) of the landscape on show, shown
 * when the landscape has more than one view in the regular HUD. The column slides between its shown
 * and hidden x as that changes; a tap shows that view of the landscape, and the button of the shown
 * view is highlighted.
 */
class HeaderBar(private val screen: MainScreen) {
    val container = HudContainer(VerticalLayout())

    val panel: HudContainer
        get() = container

    private var shownX = 0
    private var hiddenX = 0
    private var shown = false
    private val slide = TweenFactory.forX(container).apply { setDuration(300L) }
    private var viewNames: List<String> = emptyList()
    private var landscape: Landscape? = null
    private val onViewChange: () -> Unit = { select() }

    init {
        container.name = "landscapeViewButtons"
    }

    /**
     * Whether the buttons belong on screen now; rebuilds them when the landscape's views changed.
     */
    fun isShown(): Boolean {
        val landscape = if (screen.isInitialized && screen.viewport.hasLandscape()) screen.landscape else null
        if (landscape !== this.landscape) {
            this.landscape?.onViewChange?.remove(onViewChange)
            landscape?.onViewChange?.add(onViewChange)
            this.landscape = landscape
        }
        val names = landscape?.info?.getViews()?.map { it.orientation } ?: emptyList()
        if (names != viewNames) rebuild(names)
        select()
        return names.size > 1 && screen.viewMode == 0
    }

    fun isPanelVisible(): Boolean = isShown()

    fun setShownX(x: Int) {
        shownX = x
        apply()
    }

    fun setHiddenX(x: Int) {
        hiddenX = x
        apply()
    }

    private fun apply() {
        val nextShown = screen.hud.isHudVisible()
        val target = (if (nextShown) shownX else hiddenX).toFloat()
        if (nextShown == shown && slide.isRunning()) {
            slide.setTargetValue(target)
            return
        }
        if (nextShown != shown && container.parent != null) {
            shown = nextShown
            slide.setTargetValue(target)
            if (slide.isRunning()) slide.cancel()
            slide.start()
        } else {
            shown = nextShown
            container.x = target
        }
    }

    private fun rebuild(names: List<String>) {
        container.children.toList().forEach {
            container.removeChild(it)
            it.dispose()
        }
        viewNames = names
        for (orientation in names) {
            val button = MapLayer()
            button.name = "landscapeView-$orientation"
            button.label.setText(AppFlags.translate(orientation))
            button.onClick.add { _: Any? -> screen.landscape.view.showView(orientation) }
            container.addChild(button)
        }
    }

    private fun select() {
        val shown = landscape?.viewOrNull?.viewManifest?.orientation ?: return
        container.children.forEach { (it as MapLayer).setHighlighted(it.name == "landscapeView-$shown") }
    }

    fun dispose() {
        if (slide.isRunning()) slide.cancel()
        landscape?.onViewChange?.remove(onViewChange)
        landscape = null
        viewNames = emptyList()
    }
}
