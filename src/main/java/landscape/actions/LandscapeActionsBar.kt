/*
 * Shows the buttons of one landscape action category as a horizontally scrolling, snapping grid
 * that can wrap onto several lines. rebuildActions makes one button per available action through
 * the owning panel, and doLayout then places them and hands item size, gap and visible count to
 * the scroller. A button's selected flag marks a paid action that is still locked. Tapping a
 * locked button on a free license opens a rewarded video dialog, and an accepted result stores an
 * unlock timestamp. Tapping any other button reports the action straight to the panel.
 */
package landscape.actions

import features.FeatureToggles
import app.tablet.LandscapeHud
import locale.AppFlags
import platform.Platform
import rs.core.MpLogger
import rs.lib.mp.pixi.MotionEvent as PointerEvent
import app.landscape.tasks.Landscape
import time.TimeUtils
import app.ui.MapLayer
import widget.ScrollPane
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.ui.LandscapeAction
import kotlin.math.ceil

class LandscapeActionsBar(private val panel: LandscapeActionsPanel) : ScrollPane() {
    private val landscape: Landscape
        get() = panel.landscape
    private val padding: Float
        get() = panel.padding
    private val buttonCount: Int
        get() = getContent().children.size

    /**
     * Number of lines the buttons are stacked on, set by doLayout and capped by maxColumnCount;
     * the bar's height is this many button widths.
     */
    private var columnCount = 1
    /**
     * Number of buttons per line as computed by doLayout, passed to the scroller as items per row.
     */
    private var rowCount = 0
    var maxColumnCount = 2

    /**
     * Taken from the last button built in rebuildActions, so the layout assumes every button has
     * the same width.
     */
    private var buttonWidth = 0f
    /**
     * Extra gap between neighbouring buttons; it can be negative, which squeezes them together.
     */
    private var horizontalOffset = 0f
    /**
     * Last button that gained focus, used to give focus back to it when the bar is focused again.
     */
    private var selectedButton: MapLayer? = null

    init {
        name = "actionsContainer"
        this.interactive = true
        setFocusable(true)
    }

    override fun isFocused(): Boolean {
        return super.isFocused()
    }

    /**
     * Hands the focus on to the last selected button, or to the first one.
     */
    override fun setFocused(value: Boolean) {
        if (this.isFocused() == value) return
        if (!value) {
            super.setFocused(false)
        }
        else {
            // Falls back to the first child if the remembered button was removed by a rebuild;
            // with no buttons at all, children[0] cannot be read.
            val button = selectedButton?.takeIf { getContent().children.contains(it) } ?: getContent().children[0] as MapLayer
            button.setFocused(true)
        }
        invalidate()
    }

    override fun doInit() {
        super.doInit()
        getScroller().apply {
            setId("LandscapeActions")
            horizontal = true
            setSnapEnabled(true)
            setOverscrollEnabled(false)
        }
    }

    /**
     * Divides the child index by columnCount, giving the scroller index passed to scrollToIndex;
     * returns -1 for a button that is not a child.
     */
    fun indexOfButton(button: MapLayer) : Int {
        val i = getContent().children.indexOf(button)
        return if (i == -1) -1 else i / columnCount
    }

    override fun canHandleTouch(e: PointerEvent): Boolean {
        // Refuses touches while the scroller is moving, so a swipe does not also press a button.
        return super.canHandleTouch(e) && !getScroller().isScrolling()
    }

    // Lays the buttons out line by line, right to left for RTL locales.
    override fun doLayout() {
        if (width == 0f) return
        // n is how many whole buttons fit across the width, at least 1. For example, width 300 and
        // buttonWidth 40 give 7.
        val n = (width / buttonWidth).toInt().coerceAtLeast(1)
        // Lines needed for n per line, rounded up and then capped. 15 buttons with n = 7 give 3,
        // capped to 2 by the default maxColumnCount.
        columnCount = (buttonCount - 1) / n + 1
        if (columnCount > maxColumnCount) {
            columnCount = maxColumnCount
        }
        rowCount = ceil(buttonCount.toFloat() / columnCount).toInt()
        horizontalOffset = 0f
        // When a full line plus padding is wider than the bar, the spare width is shared over n
        // gaps. With width 300, padding 4 and buttonWidth 40, the offset is (300 - 4 - 20 - 280) /
        // 7, about -0.57.
        if (padding + rowCount * buttonWidth + padding > width && rowCount != 1) {
            horizontalOffset = (width - padding - (buttonWidth / 2) - (buttonWidth * n)) / n
        }

        // Lines hold n buttons unless that many lines cannot take all buttons. In that case, for
        // example, 15 buttons on 2 lines gives 8 per line.
        val buttonsPerLine = if (buttonCount > (columnCount * n)) (buttonCount + columnCount - 1) / columnCount else n
        val groupDirection = if (AppFlags.isRtl) -1f else 1f
        // In RTL locales x runs leftwards from the padding, and each button is shifted by its own
        // width so that its right edge sits at x.
        val xInitial = padding * groupDirection
        var x = xInitial
        var y = 0f
        var index = 0
        for (child in getContent().children) {
            val button = child as MapLayer
            button.validate()
            if (AppFlags.isRtl) {
                button.setX(x - buttonWidth)
            }
            else {
                button.setX(x)
            }
            button.setY(buttonWidth * y)
            x += (buttonWidth + horizontalOffset) * groupDirection
            if (++index == buttonsPerLine) {
                y += 1f
                x = xInitial
                index = 0
            }
        }

        getScroller().apply {
            setItemsPerRow(rowCount)
            setItemSize(buttonWidth)
            setItemGap(horizontalOffset)
            visibleCount = n
            setViewportSize((width - padding * 2))
            // A rebuild can shrink the content, so the scroll position is pulled back up to the
            // minimum if it now lies below it.
            if (getScrollPosition() < getMinScrollPosition()) {
                setScrollPosition(getMinScrollPosition())
            }
        }

        height = columnCount * buttonWidth
    }

    fun rebuildActions() {
        // Does nothing, and keeps the old buttons, if the panel's current category is not in the
        // manifest.
        val actionCategory = panel.landscapeActions.categories.firstOrNull { it.id == panel.categoryId } ?: return
        val actions = actionCategory.actions
        getContent().removeChildren()
        for (action in actions) {
            // Development actions appear only when MpLogger.rd is set.
            if (action.isDevelopment && !MpLogger.rd) continue
            if (!action.isAvailable) continue
            val actionButton = panel.createButton(action.id)
            actionButton.name = action.id
            // The selected flag stands for locked here; onActionButtonSelected reads it to decide
            // whether the purchase dialog is needed.
            actionButton.isSelected = isActionLocked(action.id)
            actionButton.onAction.add { target: MapLayer -> this.onActionButtonSelected(actionButton, action, target) }
            actionButton.getOnFocusChange().add { selected: Boolean -> this.onButtonToggled(actionButton, selected) }
            actionButton.validate()
            buttonWidth = actionButton.width
            getContent().addChild(actionButton)
        }
        invalidate()
    }

    private fun isActionLocked(id: String): Boolean {
        val landscapeInfo = landscape.requireInfo()
        var action: LandscapeAction? = null
        for (category in panel.landscapeActions.categories) {
            // Searches every category and keeps the last match, so an id found in several
            // categories resolves to the latest one.
            action = category.actions.firstOrNull() { it.id == id }?:action
        }
        if (action == null) return false
        val timestamp = landscapeInfo.getTimestamp(action.unlockedTimestampKey)
        // an unlock lasts 12 hours
        var unlocked = timestamp != 0L && TimeUtils.now() < timestamp + 12 * 60 * 60 * 1000
        // Locked only if the action is paid, the license is free, the device is not a TV, and
        // there is no live unlock.
        return action.isPaid && YoModel.licenseManager.isFree && !FeatureToggles.isTv() && !unlocked
    }

    private fun findActionButton(id: String?): PaidActionButton? {
        for (button in getContent().children) {
            if (button.name == id) {
                // Casts whatever child has that name, so every child must be a PaidActionButton.
                return button as PaidActionButton
            }
        }
        return null
    }

    private fun showPurchaseDialog(action: LandscapeAction) {
        val message = AppFlags.translate("The button is a part of Full Version.")
        // The dialog is made modal, given a 12 hour subtitle and routed to onRewardedVideoResult;
        // its cancel handler does nothing.
        val dialog = (panel.screen as LandscapeHud).mainController.getRewardedVideoManager().createDialog(null, message, 1);
        dialog.setModal(true)
        dialog.prepare();
        dialog.setSubtitle(AppFlags.formatHours(12));
        dialog.setOnResult {
            this.onRewardedVideoResult(action, it as RewardedVideoResult)
        }
        dialog.setShowCloseButton(false);
        dialog.setShowIcon(false);
        dialog.setShowTitle(false);
        dialog.setOnCancel { }
    }

    private fun onRewardedVideoResult(action: LandscapeAction, result: RewardedVideoResult) {
        // Any result id other than these three unlocks the action; the unlock runs later through
        // threadController.
        if (result.id != 6 && result.id != 2 && result.id != 5) {
            threadController.post { this.unlockAction(action) }
        }
    }

    private fun unlockAction(action: LandscapeAction) {
        val info = landscape.requireInfo()
        // Stores the current time under the action's key, which starts the 12 hour window checked
        // by isActionLocked.
        info.setGmtTimestamp(action.unlockedTimestampKey)
        info.apply()
        val actionButton = findActionButton(action.id)
        // The flag is checked again rather than cleared, so the button follows the same rule as in
        // rebuildActions.
        actionButton?.isSelected = isActionLocked(action.id)
        panel.notifyActionSelected(action)
    }

    private fun onActionButtonSelected(actionButton: PaidActionButton, action: LandscapeAction, target: MapLayer) {
        // Only a LandscapeHud screen can host the dialog, because showPurchaseDialog casts
        // panel.screen to it; on other screens a locked button still reports its action.
        if (actionButton.isSelected && YoModel.licenseManager.isFree && panel.screen is LandscapeHud) {
            // if free license
            Platform.getMainThreadController().post { this.showPurchaseDialogLater(action) }
            return
        }
        panel.notifyActionSelected(action)
    }

    private fun showPurchaseDialogLater(action: LandscapeAction) {
        showPurchaseDialog(action)
    }

    /**
     * Scrolls to a button once it is selected and remembers it.
     */
    private fun onButtonToggled(actionButton: PaidActionButton, selected: Boolean) {
        if (selected) {
            val actionButtonIndex = indexOfButton(actionButton)
            getScroller().scrollToIndex(actionButtonIndex)
            selectedButton = actionButton;
        }
    }
}
