package yo.lib.mp.model.landscape.ui

/**
 * A group of landscape actions, shown as one button ([iconName] names its image in the landscape's
 * atlas) in the header of the actions panel.
 */
class LandscapeActionCategory(
    val id: String,
    val iconName: String,
    val actions: List<LandscapeAction>,
)
