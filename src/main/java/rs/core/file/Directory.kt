package rs.core.file

import java.io.File

/**
 * A folder given by a root folder and a path under it, such as ("/data/files", "appdata/landscape/x").
 */
class Directory(val rootPath: String, val relativePath: String) {
    val path: String = rootPath.trimEnd('/') + "/" + relativePath.trim('/')

    fun file(name: String): File = File(path, name)

    fun exists(): Boolean = File(path).isDirectory

    /**
     * Creates the folder and its parents; true when it exists afterwards.
     */
    fun mkdirs(): Boolean {
        val dir = File(path)
        return dir.isDirectory || dir.mkdirs()
    }

    override fun toString(): String = path
}
