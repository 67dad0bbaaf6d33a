package season.book

import app.landscape.tasks.AbstractLandscapeTask
import context.LandscapeDelta

/**
 * A group of landscape parts shown by the context's season: each child is enabled when the filter
 * accepts it for the current value of the group's key (the season); a null filter shows all.
 */
class SeasonGroup : AbstractLandscapeTask("seasonGroup") {
    private var filter: ((child: AbstractLandscapeTask, season: String) -> Boolean)? = null
    private var key = "season"

    fun setFilter(value: ((child: AbstractLandscapeTask, season: String) -> Boolean)?) {
        filter = value
        if (isAttached) update()
    }

    /**
     * The context value the children follow.
     */
    fun setKey(value: String) {
        key = value
    }

    fun getKey(): String = key

    override fun doAttach() {
        update()
    }

    override fun onDelta(delta: LandscapeDelta) {
        if (delta.seasonChanged) update()
    }

    private fun update() {
        val season = getContext().season
        val f = filter
        for (child in children) {
            child.setEnabled(f == null || f(child, season))
        }
    }
}
