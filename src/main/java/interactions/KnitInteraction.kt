package interactions

import village.grandma.Grandma

/**
 * Grandma's knitting with the yarn of her basket: she needs the [requiredItem] yarn, takes it
 * from the basket ([KnitBasket]) and knits ([Stage]: START, then FINISH once she has it).
 */
class KnitInteraction(private val grandma: Grandma, private val basket: KnitBasket) {
    enum class Stage {
        START,
        FINISH
    }

    var stage = Stage.START
        private set

    /**
     * The yarn the knitting needs.
     */
    val requiredItem: String = basket.pickItem()

    /**
     * She has her yarn: the knitting goes on to its end.
     */
    fun complete() {
        stage = Stage.FINISH
    }
}

/**
 * Grandma's basket of yarn on the bench: the balls in it and the one she has taken out.
 */
class KnitBasket {
    private val items = HashSet<String>()

    var selectedItem: String? = null
        private set

    fun hasItem(item: String): Boolean = item in items

    /**
     * Puts [item] in the basket, if missing, and takes it out for the knitting.
     */
    fun selectItem(item: String) {
        items.add(item)
        selectedItem = item
    }

    /**
     * One of the basket's yarn colours.
     */
    fun pickItem(): String = COLORS.random()

    companion object {
        private val COLORS = listOf("yarn_red", "yarn_blue", "yarn_green")
    }
}
