/*
 * Keeps the landscape panel's content group hidden whenever the screen's landscape reports its
 * content as not shown. Once the panel joins the stage, listeners for the landscape's content and
 * state changes are registered on the main thread. Each change reads isContentShown and posts the
 * result to the landscape's thread controller, where setPanelEnabled stores it and toggles the
 * content group. Leaving the stage removes the same two listener instances.
 */
package app.tablet

import app.ui.scheme.BaseScreen
import panel.LandscapePanel
import platform.Platform

/**
 * Landscape panel whose content is hidden while the landscape reports its content as not shown.
 */
class AppLandscapePanel(screen: MainScreen) : LandscapePanel(screen.getLayoutHost().getLandscapeLayer()) {
    private var view: BaseScreen = screen.getView()
    /**
     * Starts true, so a first report of shown content changes nothing; only a change of value
     * reaches updatePanelVisibility.
     */
    private var panelEnabled = true
    private val primaryChangeAction: () -> Unit = {
        updatePanelState()
    }
    private val secondaryChangeAction: () -> Unit = {
        updatePanelState()
    }
    private var skinName = "AppLandscapePanel"

    private fun registerListeners() {
        view.getLandscape().onContentChange.add(this.primaryChangeAction)
        view.getLandscape().onStateChange.add(this.secondaryChangeAction)
        this.updatePanelState()
    }

    private fun unregisterListeners() {
        view.getLandscape().onContentChange.remove(this.primaryChangeAction)
        view.getLandscape().onStateChange.remove(this.secondaryChangeAction)
    }

    private fun updatePanelState() {
        // The flag is read when the change arrives but applied later on the landscape's thread.
        val nextEnabled = view.getLandscape().isContentShown()
        view.getLandscape().getThreadController().post {
            applyPanelState(nextEnabled)
        }
    }

    private fun applyPanelState(nextEnabled: Boolean) {
        setPanelEnabled(nextEnabled)
    }

    private fun setPanelEnabled(value: Boolean) {
        if (this.panelEnabled == value) return
        this.panelEnabled = value
        updatePanelVisibility()
    }

    private fun updatePanelVisibility() {
        this.contentGroup.setHidden(!this.panelEnabled)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        Platform.getMainThreadController().post {
            this.registerListeners()
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        Platform.getMainThreadController().post {
            this.unregisterListeners()
        }
    }

    override fun getSkinName(): String = this.skinName

    companion object {
    }
}
