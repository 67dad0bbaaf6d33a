/*
 * Checks how NineSliceGrid and ThreePartSlice cut a texture region into frames. Cuts are given in
 * pixels and become texture units through the texture's pixel ratio.
 */
package app.tiling

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.Platform
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.StationItem
import rs.lib.mp.pixi.TextureRegion

@RunWith(RobolectricTestRunner::class)
class SliceTest {
    /**
     * A pixel ratio of 2 halves each pixel size into texture units.
     */
    private val texture = BaseTexture(Renderer(Platform.mainThread)).apply { pixelRatio = 2f }
    /**
     * The region starts at (100, 200) and is 60 by 40 units.
     */
    private val region = TextureRegion(texture, StationItem(100f, 200f, 60f, 40f))

    @Test
    fun nineSliceGridCutsTheRegionInTextureUnits() {
        // Margins 20 and 10 px, centre 60 x 40 px: 10, 5, 30, 20 units at pixel ratio 2.
        val grid = NineSliceGrid(region, StationItem(20f, 10f, 60f, 40f))
        assertEquals(StationItem(100f, 200f, 10f, 5f), grid.topLeft.frame)
        // The centre starts 10 and 5 units in, at (110, 205).
        assertEquals(StationItem(110f, 205f, 30f, 20f), grid.center.frame)
        // The last cell takes the rest: 60 - 10 - 30 = 20 wide and 40 - 5 - 20 = 15 high.
        assertEquals(StationItem(140f, 225f, 20f, 15f), grid.bottomRight.frame)
    }

    @Test
    fun threePartSliceKeepsTheEndsAndStretchesTheCentre() {
        // End cuts of 20 and 40 px become 10 and 20 units, and the centre takes the remaining 60 -
        // 10 - 20 = 30.
        val h = ThreePartSlice(region, 20f, 40f)
        assertEquals(StationItem(100f, 200f, 10f, 40f), h.start.frame)
        assertEquals(StationItem(110f, 200f, 30f, 40f), h.center.frame)
        assertEquals(StationItem(140f, 200f, 20f, 40f), h.end.frame)
        // The vertical slice cuts the 40-unit height instead: 10 units, then 40 - 10 - 20 = 10 at
        // y 210, then 20 at y 220.
        val v = ThreePartSlice(region, 20f, 40f, "vertical")
        assertEquals(StationItem(100f, 210f, 60f, 10f), v.center.frame)
        assertEquals(StationItem(100f, 220f, 60f, 20f), v.end.frame)
    }
}
