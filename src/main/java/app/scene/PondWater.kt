/*
 * Builds and drives the pond's water surface. createSheet sizes the water mesh to the pond
 * rectangle times the vector scale, attaches a WaterSheet with fixed wave settings and, if
 * hasScanLine is set, a scan-line sheet. refreshSheet and updateSheet then set wave power and tint
 * alpha from the current wind speed; updateSheet uses 2.5 times the power. On attach, a sibling
 * named topReflection becomes the mesh's reflection if one exists.
 */
package app.scene

import app.landscape.LandscapeStage
import interpolation.InterpolationPoint
import interpolation.Interpolator
import math.MathUtil
import rs.lib.mp.pixi.Rectangle
import water.WaterMode
import water.WaterPart
import water.WaterSheet
import kotlin.math.abs

class PondWater : WaterPart("pond_water/water_part") {

    /**
     * Maps absolute wind speed to a base wave amplitude that rises from 0.002 at 0 to 0.004 at 10,
     * then drops to 0.001 at 15.
     */
    private val waveCurve = Interpolator(
        arrayOf(
            InterpolationPoint(0f, 0.002f),
            InterpolationPoint(10f, 0.004f),
            InterpolationPoint(15f, 0.001f)
        )
    )

    init {
        setMode(WaterMode.POND)
    }

    override fun createSheet() {
        val scale = getVectorScale()
        // The pond rectangle is 330 by 40; at a vector scale of 2 the mesh area becomes 660 by 80.
        val mesh = Rectangle(
            pondBounds.x * scale,
            pondBounds.y * scale,
            pondBounds.width * scale,
            pondBounds.height * scale
        )
        getWaterMesh().setArea(mesh)
        setDepthRange(1040f, 1140f)

        val renderer = (getStage() as LandscapeStage).renderer

        val waterSheet = WaterSheet(renderer)
        getWaterMesh().setSheet(waterSheet)
        waterSheet.setCellSize(5f * scale)
        waterSheet.period = 1800L
        waterSheet.speed = 120f
        waterSheet.setOpacity(120f)
        waterSheet.setWaveLength(210f * scale)
        waterSheet.x = 165f * scale
        waterSheet.setSpan(330f * scale)
        waterSheet.setRange(300f)
        waterSheet.setH(920f)

        if (hasScanLine) {
            val scanLine = createScanLine(waterSheet)
            scanLine.setSpan(40f * scale)
            scanLine.setH(920f)
            scanLine.speed = 20f
            getWaterMesh().setScanLineSheet(scanLine)
        }
    }

    private fun waveAmplitude(): Float {
        val y = getWind().getSpeed()
        if (isFrozen()) {
            return 0.0f
        } else {
            // Example: a wind speed of -10 gives abs 10 and a curve value of 0.004, and 0.004
            // times 0.03 is 0.00012. Frozen water always gets 0.
            return (waveCurve.get(abs(y)) as Float) * 0.03f
        }
    }

    private fun tintAlpha(): Float {
        // Maps wind speed linearly from the span 0..20 onto alpha 0.4..0.7, so a speed of 10 gives
        // 0.55.
        return MathUtil.map(getWind().getSpeed(), 0f, 20f, 0.4f, 0.7f)
    }

    override fun refreshSheet() {
        // checkNotNull throws IllegalStateException if no sheet has been set on the mesh yet.
        val msheet = checkNotNull(getWaterMesh().getSheet())
        msheet.setPower(waveAmplitude())
        msheet.setAlpha(tintAlpha())
    }

    override fun updateSheet(msheet: WaterSheet) {
        msheet.setPower(waveAmplitude() * 2.5f)
        msheet.setAlpha(tintAlpha())
    }

    override fun doAttach() {
        super.doAttach()
        // Looks for the reflection among the siblings of this part's content. If it is absent, the
        // mesh gets no reflection and the bottom Y is left as it was.
        val reflection = checkNotNull(this.content).requireParent().getChildByNameOrNull("topReflection")
        if (reflection != null) {
            getWaterMesh().setReflection(reflection)
            setBottomY(1140f)
        }
    }

    companion object {
        private val pondBounds = Rectangle(0f, 0f, 330f, 40f)
    }
}
