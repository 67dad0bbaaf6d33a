package rs.core.file

import core.AppContext
import java.io.File

/**
 * Where files the app gives up are moved: the app's cache folder, which the system may clear.
 */
object StorageFiles {
    fun root(): File = AppContext.getContext().cacheDir
}
