/*
 * Builds the cat's armature parts, mirroring each one horizontally and tinting it with the current
 * body and stripe colors. pickRandomColor or setColorIndex chooses the colors from the five-entry
 * palette. The colors are read only in createPart, so a new choice shows only on parts created
 * afterwards. A stripeColor of -1 hides the stripe.
 */
package town.cat

import app.actor.ArmatureBody
import app.armature.Armature
import app.armature.ArmatureFactory
import picker.Picker
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class CatBody(cat: Cat, armatureFactory: ArmatureFactory) : ArmatureBody(cat, armatureFactory) {
    private var bodyColor = 0
    private var stripeColor = 0

    fun pickRandomColor() {
        val p = Picker.pick(colors)
        this.bodyColor = p.bodyColor
        this.stripeColor = p.stripeColor
    }

    /**
     * i must be 0 to 4, the palette's indexes, or the lookup throws.
     */
    fun setColorIndex(i: Int) {
        val p = colors[i]
        this.bodyColor = p.bodyColor
        this.stripeColor = p.stripeColor
    }

    private fun tintProfileParts(armature: Armature) {
        tintPart(armature, "Head")
        tintPart(armature, "Body")
        tintPart(armature, "Tail")
        tintPart(armature, "L11")
        tintPart(armature, "L12")
        tintPart(armature, "L13")
        tintPart(armature, "L14")
        tintPart(armature, "L21")
        tintPart(armature, "L22")
        tintPart(armature, "L23")
        tintPart(armature, "L24")
        tintPart(armature, "L31")
        tintPart(armature, "L32")
        tintPart(armature, "L33")
        tintPart(armature, "L41")
        tintPart(armature, "L42")
        tintPart(armature, "L43")
    }

    private fun tintPart(armature: Armature, slotName: String) {
        // For a container slot, the "body" child takes the body color, falling back to the
        // container itself if there is none. A "stripe" child is shown and tinted only when
        // stripeColor is not -1.
        var child = armature.getSlot(slotName).displayObject as DisplayObject
        val slotObject = child
        if (slotObject is DisplayObjectContainer) {
            val container = slotObject
            val body = container.getChildByNameOrNull("body")
            if (body != null) {
                child = body
            }
            val stripe = container.getChildByNameOrNull("stripe")
            if (stripe != null) {
                stripe.isVisible = stripeColor != -1
                if (stripe.isVisible) {
                    stripe.setColor(stripeColor)
                }
            }
        }
        child.setColor(bodyColor)
    }

    private fun tintBodyAndStripe(armature: Armature) {
        val body = armature.getSlot("body").displayObject as DisplayObject
        val slot = armature.getSlot("stripe")
        val stripe = slot.displayObject as DisplayObject

        body.setColor(bodyColor)
        // Here the whole stripe slot is hidden, not a child of it.
        slot.isVisible = stripeColor != -1
        if (slot.isVisible) {
            stripe.setColor(stripeColor)
        }
    }

    override fun createPart(name: String): Armature {
        val part = getFactory().getPart(name)
        val obj = part.getDisplayObject()
        // Every part is flipped before any tinting.
        obj.setScaleX(obj.getScaleX() * -1)
        // Profile tints its named slots and the sit poses tint their body and stripe slots. Any
        // other part comes back untinted.
        when (name) {
            "Profile" -> {
                tintProfileParts(part)
                return part
            }

            "SitDown", "SitUp" -> {
                tintBodyAndStripe(part)
            }

            else -> return part
        }
        return part
    }

    companion object {
        private var nextIndex = 0
        /**
         * Companion properties initialize from top to bottom, so baseIndex takes 0 before init
         * sets nextIndex to 5. The indexes come out as 0, 1, 2, 3 and 4.
         */
        private val baseIndex = nextIndex
        @JvmField
        val secondIndex = baseIndex + 1
        private val thirdIndex = baseIndex + 2
        private val fourthIndex = baseIndex + 3

        init {
            nextIndex = baseIndex + 5
        }

        @JvmField
        val fifthIndex = baseIndex + 4

        private val colors: Array<CatColor> by lazy {
            val list = ArrayList<CatColor>()
            list.add(CatColor(0xD59A56, 0xC9772D))
            list.add(CatColor(0x8A8A8A, 0x707070))
            list.add(CatColor(0xDDDDDD, 0xAAAAAA))
            list.add(CatColor(0xEEEEEE))
            list.add(CatColor(0x303030))
            list.toTypedArray()
        }
    }
}
