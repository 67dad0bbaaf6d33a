/*
 * A MapLayer button that overlays a small marker (an arrow sprite over a translucent grey circle),
 * shown only while isSelected is true. The marker is built when the button joins a stage and is
 * offset by a DPI-scaled amount in doLayout. updateColor keeps its color transform and alpha
 * matched to the button's icon and skin. Changing isSelected invalidates the button, so layout
 * runs again and toggles the marker's visibility.
 */
package landscape.actions

import app.tablet.getDisplayInfo
import app.tablet.getDpiScale
import app.tablet.getTextureAtlas
import app.tutorial.createSprite
import app.ui.MapLayer
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.DisplayObjectContainer

class PaidActionButton : MapLayer() {

    var isSelected: Boolean = false
        get() {
            return field
        }
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * Created only in doStageAdded. updateColor and doLayout can run before that, hence their
     * isOnStage and isInitialized checks.
     */
    private lateinit var paidIcon: DisplayObjectContainer

    override fun updateColor() {
        super.updateColor()
        if (!isOnStage || !this::paidIcon.isInitialized) return
        // keep the paid icon in sync with the button's icon color and skin alpha
        getIcon()?.let {
            paidIcon.colorTransform = it.colorTransform
            paidIcon.setAlpha(checkNotNull(getSkin()).getAlpha())
        }
    }

    override fun doStageAdded() {
        // Built before super.doStageAdded, so the marker exists by the time the base class
        // finishes its stage setup.
        paidIcon = DisplayObjectContainer()
        val arrow = requireStage().getTextureAtlas().createSprite("right-arrow")
        arrow.scale = 0.5f
        val dpi = requireStage().getDisplayInfo().getDpiScale()
        val circle = CircleShape()
        // The radius is 8 scaled by DPI: a DPI scale of 2 gives 16, and the circle is then shifted
        // by half of that, 8, on each axis.
        val d = dpi * 8
        circle.setRadius(d)
        circle.setColor(0x505050)
        circle.setAlpha(0.5f)
        circle.setX(circle.getRadius() / 2)
        circle.setY(circle.getRadius() / 2)
        paidIcon.addChild(circle)
        paidIcon.addChild(arrow)
        addChild(paidIcon)

        super.doStageAdded()
    }

    override fun doLayout() {
        super.doLayout()
        if (!isOnStage) return

        paidIcon.setVisible(isSelected)

        val dpi = requireStage().getDisplayInfo().getDpiScale()
        // The marker sits 6 DPI-scaled units in from the button's origin, for example 12 at a DPI
        // scale of 2.
        val offset = dpi * 6
        paidIcon.setX(offset)
        paidIcon.setY(offset)
    }
}
