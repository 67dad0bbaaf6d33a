package view

import context.LandscapeContext

/**
 * What a landscape view shows things in: its [context] (season, moment, weather, options).
 */
class ViewContext(context: LandscapeContext) {
    val context: LandscapeContext = context
        @JvmName("contextValue") get

    fun getContext(): LandscapeContext = context
}
