/*
 * A holiday rider on the same moroz skeleton with the "santa" skin, which plays SantaFlight when
 * scheduled. Its country check is the reverse of GrandfatherFrost's.
 */
package app.village.moroz

import app.location.CountryCode
import village.VillageArena

class Santa(arena: VillageArena) : HolidayActor(arena) {

    init {
        baseAnimation = "santa/loop"
        name = "santa"
        parentName = "moroz"
        prefix = "moroz"
        skeletonFiles = arrayOf("moroz.skel")
        setSkinName("santa")
        renderLayer = 2
        scale = 0.150f
    }

    override fun playScript() {
        runScript(SantaFlight())
    }

    override fun refreshSlots() {
        super.refreshSlots()
        applyLightSlots(scriptNames)
    }

    override fun isAvailable(): Boolean {
        // The holiday option's value is cast to Boolean, so a value of any other type throws
        // ClassCastException.
        return context.holidays.getHolidayOption().getValue() as Boolean && context.getCountry() != CountryCode.RUSSIA
    }

    companion object {
        private val scriptNames: Array<String> by lazy {
            val collection = ArrayList<String>()

            val glowCount = 50
            val starEnd = 22
            // Builds star1 to star21 and glowb1 to glowb50, then adds the two glow suffixes, for
            // 73 light slot names.
            for (i in 1 until starEnd) {
                collection.add("star$i")
            }
            for (i in 1 until glowCount + 1) {
                collection.add("glowb$i")
            }
            collection.addAll(HolidayActor.glowSuffixes)
            collection.toTypedArray()
        }
    }
}
