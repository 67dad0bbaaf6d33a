package spine

import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.spine.RsSpineManager
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineObjectLoadTask
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Loads the placeholder skeleton (assets landscape/test/dummy.zip) the way SpineActor's asset
 * path does, and plays an animation on a track to its end. Goes through SpineObjectLoadTask and
 * SpineObject until SpineActor builds (it waits for LandscapeActor).
 */
@RunWith(RobolectricTestRunner::class)
class SpineActorTest {
    @Test
    fun aSkeletonLoadsFromAssetsAndPlaysToItsEndWithItsEvent() {
        AppContext.setContext(RuntimeEnvironment.getApplication())
        val manager = RsSpineManager(LandscapeInfo("test"))
        val spineObject = SpineObject(manager)
        val task = SpineObjectLoadTask(manager, "assets://landscape/test/dummy.zip", "", emptyArray(), spineObject)
        task.start()
        assertTrue(task.isSuccess)
        assertTrue(spineObject.isLoaded())
        assertTrue(spineObject.state.hasAnimation("idle/default"))
        assertEquals(2, spineObject.skeleton.getSlotCount())

        val seen = ArrayList<String>()
        val entry = spineObject.setAnimation(0, "idle/default", false, false)
        entry.setListener { _, type, _, name -> seen.add("$type:$name") }
        spineObject.update(0f)
        spineObject.update(1f)
        assertEquals(listOf("0:idle/default", "5:snd"), seen)
        assertFalse(entry.isComplete)
        spineObject.update(1f)
        assertTrue(entry.isComplete)
        assertEquals("3:idle/default", seen.last())
        assertEquals(60, entry.frameCount)
    }
}
