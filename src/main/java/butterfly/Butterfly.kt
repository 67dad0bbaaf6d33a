package butterfly

import app.actions.ArenaActor

/**
 * A butterfly of [layer], its skeleton chosen by [kind]; hidden until placed.
 */
class Butterfly(val layer: ButterflyLayer, val kind: Kind) : ArenaActor(layer.arena) {
    enum class Kind(val fileName: String) {
        BUTTERFLY("butterfly")
    }

    init {
        name = kind.fileName
        visible = false
        setFileName(kind.fileName)
        setAtlasName(kind.fileName)
        setSkeletonNames(arrayOf(kind.fileName + ".skel"))
        setDefaultAnimation("fly")
    }
}
