package town.cat

/**
 * A colour scheme of the town cat: its coat and its stripes, -1 for none.
 */
class CatColor(val bodyColor: Int, val stripeColor: Int = -1)
