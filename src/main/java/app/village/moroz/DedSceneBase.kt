/*
 * Base scene whose ded property casts the scene actor to HolidayActor.
 */
package app.village.moroz

import app.actions.ScriptArenaActor

abstract class DedSceneBase(id: String): ScriptArenaActor(id) {
    val ded: HolidayActor
        get() = actor as HolidayActor
}
