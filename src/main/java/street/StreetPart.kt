package street

/**
 * A piece of a street life's layout where people walk: a [Street] along the town, or a
 * [Crossing] from one street to another.
 */
abstract class StreetPart
