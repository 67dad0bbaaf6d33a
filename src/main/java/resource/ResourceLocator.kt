package resource

import core.AppContext
import java.io.InputStream

/**
 * Where a resource's bytes come from.
 */
interface ResourceLocator {
    fun openStream(): InputStream

    fun readBytes(): ByteArray = openStream().use { it.readBytes() }

    fun readText(): String = String(readBytes(), Charsets.UTF_8)
}

/**
 * A file in the app's assets, or on disk when the path is absolute.
 */
open class PathResourceLocator(val path: String) : ResourceLocator {
    override fun openStream(): InputStream =
        if (path.startsWith("/")) java.io.File(path).inputStream()
        else AppContext.getContext().assets.open(path)

    override fun toString(): String = path
}
