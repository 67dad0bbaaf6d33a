package app.flag

import app.AppStart
import app.tablet.AppPhoneScreen
import app.scene.VillageLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.event.DeltaEvent
import yo.core.location.LocationDelta

@RunWith(RobolectricTestRunner::class)
class LocationFlagTest {
    @Test
    fun theVillageShowsTheCountryFlagAndAFlagComingBackDropsIntoPlace() {
        AppStart().use { app ->
            val screen = app.screen as AppPhoneScreen
            val flag = app.onGl { (screen.landscape as VillageLandscape).flag }
            // The flag downloaded from the appdata server hangs from the top of its 100 high pole.
            app.run(2)
            app.onGl {
                assertTrue(app.appdata.requests.contains("/flag/256/us.png"))
                val view = checkNotNull(flag.getFlagView())
                assertSame(flag.getContainer(), view.parent)
                assertEquals(flag.getScaledOffsetY() - flag.getScaledHeight(), view.y.toInt())
            }

            // A location in no country takes the flag down.
            val location = app.window.renderer.location
            app.onGl {
                flag.getContext().options.features.setEnabled(5, true)
                location.getInfo().server.countryInfo.noFlag = true
                location.onChange.dispatch(DeltaEvent(LocationDelta(infoChanged = true)))
                assertNull(flag.getFlagView())
                assertEquals(0, flag.getContainer().children.size)
            }

            // Back in a country, the flag loads again and drops from the top of the pole to its offset.
            app.onGl {
                location.getInfo().server.countryInfo.noFlag = false
                location.onChange.dispatch(DeltaEvent(LocationDelta(infoChanged = true)))
            }
            app.run(1)
            val startY = app.onGl { flag.getFlagView()!!.y }
            app.run(3)
            app.onGl {
                val view = flag.getFlagView()!!
                assertTrue("started at $startY", startY > flag.getScaledOffsetY().toFloat())
                assertEquals(flag.getScaledOffsetY().toFloat(), view.y, 0.01f)
            }
        }
    }
}
