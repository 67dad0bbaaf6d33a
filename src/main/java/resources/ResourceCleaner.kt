package resources

import core.AppContext
import java.io.File
import rs.core.log

/**
 * Removes what an interrupted earlier run left behind: unfinished downloads (files ending in
 * ".tmp") in the app's cache and files folders.
 */
object ResourceCleaner {
    const val TEMP_SUFFIX = ".tmp"

    /**
     * Returns how many files were deleted.
     */
    fun cleanup(): Int {
        val context = AppContext.getContext()
        var count = 0
        for (dir in listOfNotNull(context.cacheDir, context.filesDir)) {
            count += clean(dir)
        }
        if (count != 0) {
            log("ResourceCleaner.cleanup(), deleted $count files")
        }
        return count
    }

    private fun clean(dir: File): Int {
        val files = dir.listFiles() ?: return 0
        var count = 0
        for (file in files) {
            if (file.isDirectory) {
                count += clean(file)
            } else if (file.name.endsWith(TEMP_SUFFIX) && file.delete()) {
                count++
            }
        }
        return count
    }
}
