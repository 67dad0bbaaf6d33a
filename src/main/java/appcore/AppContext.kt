package appcore

import app.landscape.LandscapeStage
import app.tablet.IconSet
import app.tablet.getIcons

/**
 * What the app's UI shares across screens: the icons of the current stage's UI atlas.
 */
object AppContext {
    fun get(): AppContext = this

    /**
     * The icons of the current landscape stage; read on the stage's thread.
     */
    val iconAtlas: IconSet
        get() = LandscapeStage.getInstance().getIcons()
}
