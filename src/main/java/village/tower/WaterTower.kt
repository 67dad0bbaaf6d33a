/*
 * Sets up the water tower decoration. It adds a garland, and doInit finds the body sprite and the
 * optional snow sprite and creates a text label from the location name. updateLabel splits and
 * sizes that label to the tower's vector scale and centers it. updateColorTransform then recolors
 * the body, label and snow from the context. A landscape delta reruns either the label layout,
 * which includes recoloring, or only the colors. doInit must run first, since body and txt are
 * lateinit.
 */
package village.tower

import color.concatColorTransform
import color.createColorTransform
import color.tintColorTransform
import context.LandscapeDelta
import decoration.Garland
import app.landscape.tasks.AbstractLandscapeTask
import rs.lib.mp.pixi.DisplayObject
import text.StyleRef
import text.TextFactory

class WaterTower: AbstractLandscapeTask("waterTower") {
    private lateinit var txt: StyleRef
    private lateinit var body: DisplayObject
    private var snowSprite: DisplayObject? = null
    private val colorTransform: FloatArray = createColorTransform()

    init {
        val garland = Garland("garland")
        garland.setDistance(1200f)
        garland.setBulbCount(4)
        garland.brightness = 0.5f

        add(garland)
    }

    private fun updateLabel() {
        val labelText: String = getContext().getLocation().getInfo().getName()
        txt.setText(labelText)
        val refSize = txt.getStyle().getFontSize()
        // This scale draws the label at 12 units times the vector scale, whatever the style's font
        // size.
        val scale = 12 * getVectorScale() / refSize
        txt.setText(labelText)
        txt.setScaleX(scale)
        txt.setScaleY(scale)

        val pw = (txt.getWidth() * scale).toInt()

        // split the label into two lines at a space, after a hyphen or in the middle
        val list = mutableListOf<String>()

        // Only the first space splits, so "A B C" becomes "A" and "B C". The space is dropped,
        // while a hyphen stays at the end of the first line.
        var i = labelText.indexOf(" ")
        if (i != -1) {
            list.add(labelText.substring(0, i))
            list.add(labelText.substring(i + 1))
        } else {
            i = labelText.indexOf("-")
            if (i != -1) {
                list.add(labelText.substring(0, i + 1))
                list.add(labelText.substring(i + 1))
            } else {
                if (pw > 62 * getVectorScale()) {
                    // A 9-letter name gives 4.5, truncated to 4, so the lines have 4 and 5
                    // letters.
                    val middle = labelText.length / 2f

                    list.add(labelText.substring(0, middle.toInt()))
                    list.add(labelText.substring(middle.toInt()))
                } else {
                    list.add(labelText)
                }
            }
        }

        var maxLabelWidth = 0
        var text = ""
        for (i in 0 until list.size) {
            if (i != 0) text += "\n"
            val s = list[i]
            txt.setText(s)
            val labelWidth: Int = (txt.getWidth() * scale).toInt()
            if (labelWidth > maxLabelWidth) maxLabelWidth = labelWidth

            text += s
        }
        
        // Example at vector scale 1: a widest line of 55 gives 12 here and 10 next, and fontSize3
        // keeps 10, so finalScale is scale × 10/14.
        val fontSize =
            if (maxLabelWidth > 36 * getVectorScale()) 12
            else 14

        // if label is wider than 50 pixels, we reduce the font size.
        val fontSize2 = if (maxLabelWidth > 50 * getVectorScale()) 10 else fontSize

        // if label is still wider than 60 pixels we make it smaller.
        val fontSize3 = if (maxLabelWidth > 120 * getVectorScale()) 4 else if (maxLabelWidth > 60 * getVectorScale()) 8 else fontSize2

        val finalScale = scale * fontSize3 / 14f

        txt.setScaleX(finalScale)
        txt.setScaleY(finalScale)

        val x0 = 40 * getVectorScale()
        val y0 = 43 * getVectorScale()

        txt.setText(text)
        // Centers the text on the point (40, 43) times the vector scale.
        txt.setX(x0 - txt.getWidth() * finalScale / 2)
        txt.setY(y0 - txt.getHeight() * finalScale / 2)

        updateColorTransform()
    }

    private fun updateColorTransform() {
        // The same array is rebuilt for each target, so it holds the body's values only until the
        // next build.
        getContext().buildColorTransform(colorTransform, 1200f)
        body.setColorTransform(colorTransform)

        getContext().buildColorTransform(colorTransform, 1200f)
        val ct = txt.requestColorTransform()
        tintColorTransform(ct, 0)
        // The label is first tinted to color 0, and then the scene transform is applied on top.
        concatColorTransform(ct, colorTransform)
        txt.applyColorTransform()
        txt.setAlpha(0.4f)

        snowSprite?.let {
            getContext().buildColorTransform(colorTransform, 1200f, "snow")
            it.setColorTransform(colorTransform)
        }
    }

    override fun doDispose() {
        getContainer().removeChild(txt)
    }

    override fun onDelta(delta: LandscapeDelta) {
        // updateLabel ends by recoloring, so a label change also covers a color change.
        if (delta.labelChanged) {
            updateLabel()
        } else if (delta.colorChanged) {
            updateColorTransform()
        }
    }

    override fun doInit() {
        body = getContainer().getChildByName("body")
        snowSprite = getContainer().getChildByNameOrNull("snow")

        // Throws IllegalStateException when the context has no font style.
        val font = checkNotNull(getContext().fontStyle)
        txt = TextFactory.create(font)
        txt.setName("label")
        txt.setMultColor(0)
        txt.setMaxLines(2)
        getContainer().addChild(txt)

        updateLabel()
    }

    companion object
}
