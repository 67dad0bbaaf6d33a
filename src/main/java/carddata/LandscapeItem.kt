package carddata

import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The landscape a card shows: its id and info (null when the model does not know it).
 */
class LandscapeItem(val landscapeId: String, val info: LandscapeInfo?) {
    /**
     * The key its comments are kept under on the comments server.
     */
    val commentsKey: String
        get() = "landscape:" + LandscapeInfo.normalizeId(landscapeId)

    /**
     * Landscapes on the device only (files and content urls) have no comments.
     */
    fun hasComments(): Boolean = !LandscapeInfo.isLocal(landscapeId) && !LandscapeInfo.isContentUrl(landscapeId)
}

/**
 * An action of the card's menu; [isPrimary] ones show on the toolbar.
 */
class CardMenuItem(val id: Int, val title: String, val isPrimary: Boolean)

/**
 * The card's menu.
 */
class CardMenu(val actions: Actions) {
    class Actions(private val items: List<CardMenuItem>) {
        fun getItems(): List<Any> = items
    }
}
