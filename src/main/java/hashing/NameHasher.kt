package hashing

/**
 * Hashes display-object names so lookups compare numbers; null hashes to 0.
 */
object NameHasher {
    fun hash(name: String?): Int = name?.hashCode() ?: 0
}
