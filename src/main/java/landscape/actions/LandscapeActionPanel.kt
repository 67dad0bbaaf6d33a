/*
 * Shows a horizontally paged row of category buttons, one per landscape action category of the
 * owning panel, above a scroll box. populateButtons rebuilds the row and wires each button. An
 * action highlights the button and writes its category id back into the panel; opening a button
 * scrolls to it and records it as pending. updateSelection re-derives the highlight from
 * panel.categoryId. Setting isOpen to true opens a button instead of the panel itself. doLayout
 * sizes the content to the panel width and feeds button count and width to the scroll controller.
 */
package landscape.actions

import app.ui.MapLayer
import app.ui.ScrollBar
import app.ui.ScrollPanel
import features.FeatureToggles
import layout.HorizontalLayout
import layout.VerticalLayout
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.ScrollBox
import yo.lib.mp.model.landscape.ui.LandscapeActionCategory

class LandscapeActionPanel(private val panel: LandscapeActionsPanel): ScrollPanel() {

    /**
     * Counted live from the container, so it follows populateButtons.
     */
    private val buttonCount get() = buttonContainer.children.size
    private val panelWidth get() = panel.stageScale
    private val panelMargin get() = panel.padding

    /**
     * Built on first access while init assembles the content. Its height is twice the panel's
     * stageScale, so a scale of 1.5 gives 3.
     */
    private val scrollBox: ScrollBox by lazy {
        val scrollBox = ScrollBox()
        scrollBox.initialize()
        scrollBox.setHeight(panelWidth * 2f)
        val scrollBar = ScrollBar()
        scrollBar.setFillAlpha(0.5f)
        scrollBar.setColorName("color")
        scrollBox.setBar(scrollBar)
        return@lazy scrollBox
    }

    private val buttonContainer: LayoutContainer
    private var selectedButton: PaidActionButton? = null
    private var pendingButton: PaidActionButton? = null
    /**
     * Holds the width of the last button validated; the scroll controller treats every item as
     * this wide.
     */
    private var buttonWidth: Float = 0f

    init {
        buttonContainer = LayoutContainer(HorizontalLayout().apply {
            wrapContent = true
        })

        setInteractive(true)
        setFocusable(true)

        val contentLayout = VerticalLayout()
        contentLayout.setGap(7)
        val content = LayoutContainer(contentLayout)
        content.setName("category-container")
        content.addChild(buttonContainer)
        content.addChild(scrollBox)
        setContent(content)
    }

    override var isOpen: Boolean
        get() {
            return super.isOpen
        }
        set(value) {
            // Returns early when nothing changes, so repeated sets do not invalidate.
            if (isOpen == value) return

            if (!value) {
                super.isOpen = false
            } else {
                // Prefers the highlighted button, then the last one opened, then the first. The
                // first-button fallback needs at least one button to exist.
                val button = selectedButton ?: pendingButton ?: buttonContainer.children[0] as MapLayer
                button.isOpen = true
            }
            invalidate()
        }

    override fun doInit() {
        super.doInit()

        getScrollController().let {
            it.setKey("LandscapeActionsCategory")
            // One-axis paging: horizontal scrolling on, vertical off.
            it.pagingEnabled = true
            it.setHorizontalEnabled(true)
            it.setVerticalEnabled(false)
        }
    }

    fun populateButtons() {
        val categories = panel.landscapeActions.categories
        buttonContainer.removeChildren()
        // An empty list leaves the row empty and skips both updateSelection and invalidate.
        if (categories.isEmpty()) return

        categories.forEach { category ->
            val button = panel.createButton(category.iconName, if (FeatureToggles.useChips) 1.4f else 1.2f)
            button.onAction.add { e ->
                onCategorySelected(button, category, e as MapLayer)
            }
            button.getOnOpenChange().add { e ->
                onCategoryChecked(button, e as Boolean)
            }
            button.setName("button-${category.id}")
            // The button is validated first so that getWidth reflects its laid-out size.
            button.validate()
            buttonWidth = button.getWidth()
            buttonContainer.addChild(button)
        }

        updateSelection()

        invalidate()
    }


    fun updateSelection() {
        val actions = panel.landscapeActions
        // Buttons are added in category order, so the category index is also the child index. An
        // unknown categoryId maps -1 to 0 and highlights the first button.
        val selectedIndex = actions.categories.indexOfFirst { it.id == panel.categoryId }.let {
            if (it == -1) 0 else it
        }

        if (buttonContainer.children.isEmpty()) return

        selectedButton?.setHighlighted(false)

        val selected = buttonContainer.children[selectedIndex] as PaidActionButton
        selected.setHighlighted(true)
        selectedButton = selected
    }

    override fun doLayout() {
        // Layout waits until the panel is on a stage and has a nonzero width.
        stage ?: return
        if (width == 0f) return

        getContent().setWidth(width)
        buttonContainer.validate()
        scrollBox.validate()
        getContent().validate()
        setHeight(getContent().getHeight())

        getScrollController().let {
            it.setItemCount(buttonCount)
            it.setItemWidth(buttonWidth)
            it.setItemGap(0f)
            // With one page holding every button, the whole row pages as a single unit.
            it.pageItemCount = buttonCount
            // The viewport leaves padding on both sides: a width of 400 with padding 16 gives 368.
            it.setViewportWidth(width - panelMargin * 2)
            // Clamps a position left below the minimum, for example after the item count shrinks.
            if (it.getPosition() < it.getMinPosition()) {
                it.setPosition(it.getMinPosition())
            }
        }
    }

    private fun onCategorySelected(button: PaidActionButton, category: LandscapeActionCategory, e: MapLayer) {
        selectedButton?.setHighlighted(false)
        button.setHighlighted(true)
        selectedButton = button
        // Storing the id lets updateSelection find this same button again after a rebuild.
        panel.categoryId = category.id
    }

    private fun onCategoryChecked(button: PaidActionButton, e: Boolean) {
        // Only opening is handled. The button becomes pending, so the isOpen setter reopens it
        // when none is highlighted.
        if (e) {
            val index = buttonContainer.children.indexOf(button)
            getScrollController().setCurrentIndex(index)
            pendingButton = button
        }
    }
}
