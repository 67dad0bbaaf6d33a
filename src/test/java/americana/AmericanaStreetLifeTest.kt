package americana

import americanaland.AmericanaLandscape
import app.AppStart
import cafe.Cafe
import cafe.CafeChair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import people.WalkScript
import street.Street
import yo.lib.mp.model.landscape.NativeLandscapeIds

@RunWith(RobolectricTestRunner::class)
class AmericanaStreetLifeTest {
    @Test
    fun streetsCrossingsGatesAndTheCafeAreLaidOutAndKeysSeatWalkAndRelease() {
        AppStart().use { app ->
            app.window.selectLandscape(NativeLandscapeIds.AMERICANA, true)
            app.runWhile(30) { app.onGl { app.screen.landscape.info?.id } != NativeLandscapeIds.AMERICANA }
            val life = app.onGl { (app.screen.landscape as AmericanaLandscape).streetLife }
            assertTrue(app.onGl { life.started && life.rootLayer.parent != null })
            // Seven parts: two car streets, three streets, two crossings; gate spots at the streets' ends.
            assertEquals(7, life.slots.size)
            assertEquals(-300f, life.spots[0].location!!.x)
            assertEquals(1500f, life.spots[5].location!!.x)
            // Eight upper town gates on the area street, four lower town ones; the café's door at 690.
            assertEquals(12, life.gatesIn.size)
            val cafeGate = life.getStreetLocation("cafe")!!
            assertTrue(cafeGate.street === life.slots[1])
            assertEquals(690f, cafeGate.x, 0.01f)
            // The café: two tables with two chairs each, on the area street.
            val cafe = life.seats[2] as Cafe
            assertEquals(listOf("cafeTable1", "cafeTable2"), cafe.tables.map { it.name })
            assertEquals(listOf("cafeTable1", "cafeTable1", "cafeTable2", "cafeTable2"), cafe.seats.map { (it as CafeChair).table!!.name })
            // q seats a customer on the first free chair, locked to it; e releases him and frees it.
            app.onGl { app.screen.landscape.onDebugKey("q") }
            val first = life.getActor()!!
            assertTrue(first.isLocked && first.seat === cafe.seats[0])
            assertEquals(0.5f, first.weights[1])
            assertEquals(cafe.seats[0].x / life.getUnitScale(), first.getWorldX(), 0.01f)
            app.onGl { app.screen.landscape.onDebugKey("e") }
            assertFalse(first.isLocked)
            repeat(4) { app.onGl { app.screen.landscape.onDebugKey("q") } }
            assertEquals(cafe.seats.map { it.actor }.toSet().size, 4)
            assertFalse(cafe.seats.any { it.actor === first })
            // All busy: the fifth customer gets no seat.
            app.onGl { app.screen.landscape.onDebugKey("q") }
            assertNull(life.getActor()!!.seat)
            // w: a man walks from x 1000 on the area street over the nearest crossing to area5.
            val before = app.onGl { life.streetLayer.children.size }
            app.onGl { app.screen.landscape.onDebugKey("w") }
            val walker = app.onGl { life.streetLayer.children.last { (it as street.StreetActor).script is WalkScript } as street.StreetActor }
            assertEquals(before + 1, app.onGl { life.streetLayer.children.size })
            val walk = walker.script as WalkScript
            val area = (life.slots[4] as Street).getZ()
            assertEquals(listOf(1000f to 856f, 790f to 856f, 790f to area, 890f to 1105f), walk.points.map { it.x to it.z })
            app.run(3)
            assertTrue(app.onGl { walker.getWorldX() } in 790f..999f)
            assertEquals(1, walker.getDirection())
            // Leaving the landscape disposes the street life: its layers are emptied, the people gone.
            app.window.selectLandscape(NativeLandscapeIds.VILLAGE, true)
            app.runWhile(30) { app.onGl { app.screen.landscape.info?.id } != NativeLandscapeIds.VILLAGE }
            assertTrue(app.onGl { walker.isDisposed && life.rootLayer.parent == null && life.streetLayer.children.isEmpty() })
        }
    }
}
