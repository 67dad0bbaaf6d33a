package entity

/**
 * The record of a file downloaded from the appdata server: its path relative to the local appdata
 * folder, and the timestamp after which it expires.
 */
class AppdataFileEntity(private val path: String, private val date: String) {
    fun path(): String = path

    fun date(): String = date

    override fun toString(): String = "AppdataFileEntity(path=$path, date=$date)"
}
