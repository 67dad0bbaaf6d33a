package landscape

import yo.lib.mp.gl.landscape.context.LandscapeContextDelta as ContextDelta

/**
 * What changed in a landscape context, as a building part reads it: everything ([all]), the time,
 * the light, and the [moment] (with its location).
 */
class LandscapeContextDelta(
    val all: Boolean,
    val time: Boolean,
    val light: Boolean,
    val moment: MomentChange?,
) {
    /**
     * A change of the moment; [location] is set when the location shown changed.
     */
    class MomentChange(val location: Change?)

    class Change(val changed: Boolean)

    companion object {
        /**
         * The delta of a context change.
         */
        fun of(delta: ContextDelta): LandscapeContextDelta = LandscapeContextDelta(
            all = delta.all,
            time = delta.time,
            light = delta.light,
            moment = if (delta.moment != null || delta.location) {
                MomentChange(if (delta.location) Change(true) else null)
            } else {
                null
            },
        )

        /**
         * Everything changed.
         */
        fun all(): LandscapeContextDelta = LandscapeContextDelta(all = true, time = true, light = true, moment = null)
    }
}
