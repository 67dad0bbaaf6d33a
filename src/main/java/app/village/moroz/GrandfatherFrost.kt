/*
 * A holiday rider that shares the moroz skeleton and shows the "moroz" skin. It plays
 * MorozRideThrough when HolidayActor's scheduler picks it.
 */
package app.village.moroz

import game.actor.ActorConfig
import app.location.CountryCode
import village.VillageArena

class GrandfatherFrost(arena: VillageArena) : HolidayActor(arena) {
    init {
        baseAnimation = "moroz/loop"
        config = ActorConfig().also { it.setDescription("moroz/loop") }
        name = "moroz"
        parentName = "moroz"
        prefix = "moroz"
        skeletonFiles = arrayOf("moroz.skel")
        setSkinName("moroz")
        renderLayer = 2
        scale = 0.150f
        config.setName("moroz")
    }

    override fun playScript() {
        runScript(MorozRideThrough())
    }

    override fun refreshSlots() {
        super.refreshSlots()
        applyLightSlots(scriptNames)
    }

    /**
     * Requires both holiday time and the Russian country code. When this is false, HolidayActor's
     * scheduler retries after five minutes.
     */
    override fun isAvailable(): Boolean {
        val holidays = context.holidays
        return holidays.isHolidayTime() && context.getCountry() == CountryCode.RUSSIA
    }

    companion object {
        /**
         * Only the two glow suffixes, "0" and "glow", become light slots.
         */
        private val scriptNames: Array<String> by lazy {
            val names: MutableList<String> = ArrayList<String>()
            names.addAll(HolidayActor.glowSuffixes)
            names.toTypedArray()
        }
    }
}
