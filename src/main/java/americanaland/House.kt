package americanaland

/**
 * A house of the Americana town: its main building.
 */
class House(val mainPart: Building) {
    val building: Building
        @JvmName("buildingValue") get() = mainPart

    fun getBuilding(): Building = mainPart
}
