/*
 * A non-persistent, interactive rabbit actor whose look is a composite spine skin built from a
 * body skin, an optional long-ear variant and an optional pattern skin. Each setter ignores
 * unchanged values and otherwise marks the skin invalid through skinUpdater. skinUpdater calls
 * rebuildSkinIfAlive, which skips bunnies already disposed. randomizeLook picks all three parts
 * from weighted tables and random rolls, using a pattern only during Easter.
 */
package village.bunny

import village.Animal
import chance.WeightedChoice
import game.actor.ActorConfig
import rs.core.thread.Invalidator
import rs.lib.mp.spine.CppSpineCompositeSkin
import text.NameUtil
import kotlin.random.Random

class Bunny (part: BunnySpawner): Animal(part.getVillage()) {
    private var patternSkin: String? = null
    /**
     * The rebuild goes through the companion helper so that a disposed bunny is never rebuilt.
     */
    private val skinUpdater = Invalidator({ rebuildSkinIfAlive(this) }, "skin")
    private var longEars: Boolean = false
    private var bodySkin = ""
    
    init {
        name = "bunny"
        setInteractive(true)
        setKind("rabbit")
        setSkeletonDir(getDefaultDir())
        setSkeletonNames(arrayOf("bunny.skel"))
        setScale(0.3f)
        setDefaultSkin("white")
        setIdleAnimation(idleAnimations[0])
        setIdleLoop(true)
        setSpeed(50f)
        val script = ActorConfig()
        script.setDescription("jump")
        setMovementConfig(script)
        setPersistent(false)
    }

    /**
     * state is cleared first, so an empty body skin leaves no skin at all. With long ears,
     * "spotted" becomes "long_ear/spotted". A skin missing from the skeleton throws
     * IllegalStateException, and for the body skin the name looked up is the message.
     */
    private fun rebuildSkin() {
        val skeleton = getSpineObject().getSkeleton()
        state = null
        if (bodySkin == "") return
        val skin = CppSpineCompositeSkin(bodySkin + ", " + patternSkin)
        val s = if (longEars) "long_ear/$bodySkin" else bodySkin
        skin.addSkin(checkNotNull(skeleton.findSkin(s)) { s })
        // The pattern is added on top of the body only when one is set.
        patternSkin?.let {
            skin.addSkin(checkNotNull(skeleton.findSkin(it)))
        }
        state = skin

    }



    /**
     * During Easter, a 20% roll picks the basket, otherwise a weighted Easter colour; outside
     * Easter the pattern is cleared. Long ears come from a separate 20% roll.
     */
    override fun randomizeLook() {
        visible = true
        setBodySkin(baseColors.pick() as String)
        setPatternSkin(if(context.isEaster()) {
            if (Random.nextFloat() < 0.2f) basketSkin else easterColors.pick() as String
        } else null)
        setLongEars(Random.nextFloat() < 0.2f)
    }

    fun setLongEars (value: Boolean) {
        if (longEars == value) return
        longEars = value
        skinUpdater.invalidate()
    }

    fun setBodySkin(value: String) {
        if (bodySkin == value) return
        bodySkin = value
        skinUpdater.invalidate()
    }

    fun setPatternSkin (s: String?) {
        if (patternSkin == s) return
        patternSkin = s
        skinUpdater.invalidate()
    }

    companion object {
        fun getIdleAnimations(): Array<String> {
            return idleAnimations
        }
        private const val basketSkin: String = "easter/basket"
        private val easterColors = WeightedChoice(
            arrayOf(
                1.0f to "easter/red",
                1.0f to "easter/blue",
                0.2f to "easter/yellow",
                0.2f to "easter/green",
                0.1f to "easter/purple",
            ),
        )
        private val baseColors = WeightedChoice(
            arrayOf(
                1.0f to "white",
                0.5f to "spotted",
                0.3f to "grey",
                0.1f to "black",
            ),
        )
        private val idleAnimations: Array<String> = NameUtil.series("idle_", 3, 1)


        private fun rebuildSkinIfAlive(bunny: Bunny) {
            if (bunny.isDisposed) return
            bunny.rebuildSkin()
        }
    }
}
