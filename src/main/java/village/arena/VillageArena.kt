/*
 * Lets code in this package refer to village.VillageArena by the short name VillageArena.
 */
package village.arena

typealias VillageArena = village.VillageArena
