package rs.core.file

import core.AppContext

/**
 * The app's own storage folders.
 */
object Storage {
    /**
     * The app's private files folder.
     */
    val internalDirPath: String
        get() = AppContext.getContext().filesDir.path

    /**
     * The app's folder on external storage, or null when the platform reports none.
     */
    val externalDirPath: String?
        get() = AppContext.getContext().getExternalFilesDir(null)?.path
}
