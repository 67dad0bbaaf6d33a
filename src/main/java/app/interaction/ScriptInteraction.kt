package app.interaction

import app.actions.ScriptTask
import script.Script

/**
 * Two scenes acting together: [owner]'s scene and its [partner]'s, joined as [mode] tells.
 */
class ScriptInteraction(val owner: Script, val partner: Script, val mode: ScriptTask.Mode) {
    /**
     * Whether both scenes still run.
     */
    val isActive: Boolean
        get() = owner.isRunning && partner.isRunning
}
