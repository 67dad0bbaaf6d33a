package host

import yo.lib.mp.model.YoModel

/**
 * What hosts the app's parts: the model they read.
 */
object AppHost {
    val model: YoModel
        get() = YoModel
}
