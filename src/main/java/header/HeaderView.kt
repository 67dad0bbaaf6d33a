package header

import app.ui.scheme.BaseScreen

/**
 * The screen a header control belongs to, by the name the header controls use for it.
 */
typealias HeaderView = BaseScreen
