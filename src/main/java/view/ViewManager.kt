package view

import context.LandscapeContext

/**
 * Holds the [ViewContext] of a landscape context; one per context.
 */
class ViewManager(context: LandscapeContext) {
    val viewContext = ViewContext(context)
}
