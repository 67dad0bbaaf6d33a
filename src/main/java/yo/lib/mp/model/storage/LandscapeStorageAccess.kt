package yo.lib.mp.model.storage

import core.AppContext
import java.io.File

/**
 * The folder in the app's files where the user's own landscapes are kept. It is initialized once
 * the folder exists.
 */
class LandscapeStorageAccess(private val dirName: String) {
    val dir: File
        get() = File(AppContext.getContext().filesDir, dirName)

    fun isInitialized(): Boolean = dir.isDirectory
}
