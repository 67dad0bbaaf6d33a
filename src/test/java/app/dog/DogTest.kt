/*
 * Robolectric test that each dog script ends in time in the launched village and that a dug bone
 * is recorded. After AppStart brings up the village, each script is built on the GL thread and run
 * to its end on the dog by runToEnd. BoneDigScript is then retried until the dog holds a bone,
 * whose level is checked in the landscape info. Eating the sausage afterwards empties the dog's
 * mouth.
 */
package app.dog

import app.AppStart
import app.scene.VillageLandscape
import app.village.moroz.Gift
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import script.Script
import village.grandma.runToEnd

@RunWith(RobolectricTestRunner::class)
class DogTest {
    @Test
    fun hisScriptsEndAndTheDugBoneIsKeptInTheLandscapeInfo() {
        AppStart().use { app ->
            val village = app.onGl { app.screen.landscape as VillageLandscape }
            val arena = village.arena
            val dog = arena.dog
            assertTrue(app.onGl { dog.script } is DogScript)
            // These are factories rather than instances, so each script is made on the GL thread
            // just before it runs. The gift factory also puts a new gift in the dust layer.
            val scripts: List<() -> Script> = listOf(
                { DigSiteScript() }, { DogHowlScript() }, { DogIdleScript() }, { EatSausageScript() },
                { GiftUnwrapScript(Gift(arena).also { arena.dustLayer.addGift(it) }) }, { InteractionScript(arena.grandma) },
                { SnowEntryScript() }, { UnderSnowScript() },
            )
            for (make in scripts) {
                val script = app.onGl { make() }
                // The script's class name is the failure message, so a script that does not end
                // within 90 seconds is named.
                assertTrue(script.javaClass.simpleName, app.runToEnd(dog, script, 90))
            }
            // One dig in five ends in a lick; the others bring up the bone, kept in the mouth and
            // its place in the landscape info.
            app.onGl { dog.setBone(null) }
            var tries = 0
            // Up to 20 digs, each of which must end within 30 seconds. At one miss in five, twenty
            // misses in a row has odds of (1/5)^20.
            while (tries++ < 20 && app.onGl { dog.getBone() } == null) assertTrue(app.runToEnd(dog, BoneDigScript(), 30))
            assertEquals(DogActor.AccessoryType.BONE, app.onGl { dog.getAccessory() })
            val bone = app.onGl { dog.landscapeInfo.getJson("bone") } as JsonObject
            // The bone entry stores the dog's level id as its level, so the bone can be placed on
            // that level again.
            assertEquals(app.onGl { dog.getLevelId().id }, bone["level"]!!.jsonPrimitive.content)
            assertTrue(app.runToEnd(dog, EatSausageScript(), 30))
            assertEquals(DogActor.AccessoryType.NONE, app.onGl { dog.getAccessory() })
        }
    }
}
