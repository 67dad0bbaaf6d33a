package yo.lib.mp.model.landscape.ui

/**
 * One action a landscape offers; its button shows the image named [id] from the landscape's
 * atlas. A paid action is locked for a free licence unless unlocked (see [unlockedTimestampKey]).
 */
class LandscapeAction(
    val id: String,
    val isPaid: Boolean = false,
    /**
     * Shown only in development builds (MpLogger.rd).
     */
    val isDevelopment: Boolean = false,
) {
    /**
     * Whether the landscape can perform the action now; an unavailable action gets no button.
     */
    var isAvailable = true

    /**
     * The landscape info key holding when the action was last unlocked by a rewarded video.
     */
    val unlockedTimestampKey: String
        get() = "action_${id}_unlockedTimestamp"
}
