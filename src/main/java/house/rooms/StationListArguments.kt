package house.rooms

/**
 * The arguments a house hands to its helpers: the house itself.
 */
class StationListArguments(val house: House)
