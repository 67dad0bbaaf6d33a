package i18n

import locale.AppFlags

/**
 * The app's texts in the device language (English text is the key).
 */
object Translator {
    fun get(text: String): String = AppFlags.localize(text)

    fun format(pattern: String, vararg args: Any?): String = AppFlags.format(pattern, *args)

    /**
     * The offer to unlock a landscape for [days] days by watching a video.
     */
    fun rewardedVideoOffer(days: Int): String = format("Watch a video and use this landscape free for {0} days", days)

    fun watchVideoLabel(): String = get("Watch video")
}
