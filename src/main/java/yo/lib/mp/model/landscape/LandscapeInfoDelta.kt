package yo.lib.mp.model.landscape

/**
 * What changed in a [LandscapeInfo]: everything, its manifest, or its files.
 */
class LandscapeInfoDelta(
    @JvmField var all: Boolean = false,
    @JvmField var manifest: Boolean = false,
    @JvmField var files: Boolean = false,
)
