/*
 * On start asks for the sniffing animation, then for finishWhenIdle.
 */
package activity

import app.dog.ScriptBase

/**
 * The dog sniffs about.
 */
class SniffScript : ScriptBase("dog_sniff") {
    override fun onStart() {
        playAnimation("idle/sniffing")
        finishWhenIdle()
    }
}
