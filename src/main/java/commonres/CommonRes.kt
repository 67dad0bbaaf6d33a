package commonres

import yo.app.R

/**
 * Colours, dimensions and drawables the app's screens share.
 */
object CommonColors {
    val menuIconTint = R.color.menu_icon_tint
    val toolbarItemBackground = R.color.toolbar_item_background
}

object CommonDimens {
    val paddingMedium = R.dimen.padding_medium
    val scrollBottomMargin = R.dimen.scroll_bottom_margin
}

/**
 * The framework's own icons stand for the app's.
 */
object CommonDrawables {
    val secondaryIcon = android.R.drawable.ic_menu_recent_history
    val videoIcon = android.R.drawable.ic_media_play
}
