package rs.core.file

import resource.PathResourceLocator

/**
 * Questions about files by path: absolute paths are on disk, others in the app's assets.
 */
object FileSystem {
    fun exists(path: String): Boolean {
        if (path.startsWith("/")) return java.io.File(path).exists()
        return try {
            PathResourceLocator(path).openStream().close()
            true
        } catch (e: java.io.IOException) {
            false
        }
    }
}

/**
 * The path without its last segment: "a/b/c.png" gives "a/b", "c.png" gives "".
 */
fun dirname(path: String): String {
    val i = path.trimEnd('/').lastIndexOf('/')
    return if (i == -1) "" else path.substring(0, i)
}
