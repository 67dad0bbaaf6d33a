/*
 * Keeps grandma sitting in a pulled sled. Each onUpdate picks one sequence with weights 0.1, 0.1
 * and 1: tease followed by the default pose, hello followed by the default pose, or the default
 * pose alone. doFinish checks that grandma has no entry left and then resets her state.
 */
package village.grandma

import app.util.RandomPicker

class GrandmaSledScript : GrandmaBase("ScriptGrandmaSitPulledSled") {

    companion object {

    }

    private fun playTeaseSequence(sled: GrandmaSledScript) {
        sled.playAnimByName("sled/tease")
        sled.playAnimByName("sled/default")
    }

    private fun playHelloSequence(sled: GrandmaSledScript) {
        sled.playAnimByName("sled/hello")
        sled.playAnimByName("sled/default")
    }

    private fun playDefaultSequence(sled: GrandmaSledScript) {
        sled.playAnimByName("sled/default")
    }

    override fun canPlayAnim(baseAnim: String): Boolean {
        // Only sled/default passes; canPlayAnim returns false for tease, hello and every other
        // name.
        return baseAnim == "sled/default"
    }

    override fun onUpdate() {
        val sled = this@GrandmaSledScript
        val animTask = RandomPicker.pickWeighted(
            0.1f to { playTeaseSequence(sled) },
            0.1f to { playHelloSequence(sled) },
            1f to { playDefaultSequence(sled) }
        )
        animTask.invoke()
    }

    override fun doFinish() {
        check(grandma.entry == null)
        grandma.resetState()
    }

    override fun doStart() {
        playAnimByName("sled/default")

    }
}
