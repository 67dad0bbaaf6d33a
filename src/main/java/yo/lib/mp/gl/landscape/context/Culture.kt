package yo.lib.mp.gl.landscape.context

/**
 * The way of life a landscape shows: Russian village or Western (American) country.
 */
enum class Culture {
    RUSSIA,
    WEST
}
