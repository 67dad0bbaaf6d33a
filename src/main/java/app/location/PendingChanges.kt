package app.location

/**
 * The changes a LocationInfo gathered since its last dispatch; [major] when the location id,
 * landscape, season, timestamps or providers changed, not only the coordinates.
 */
class PendingChanges {
    @JvmField
    var major = false

    override fun toString(): String = "PendingChanges(major=$major)"
}
