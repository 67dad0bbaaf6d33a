package storage

import core.AppContext
import files.SafeMoveFilesTask
import rs.core.RsError
import rs.core.task.Task
import yo.lib.mp.model.storage.YoStorage
import java.io.File

/**
 * Moves the user's landscapes from the folder older versions kept them in (the "landscape" folder
 * of the app's external files) into the landscape storage.
 */
class LandscapeStorageMigrationTask : Task() {
    override fun doStart() {
        val legacyDir = legacyDir()
        val names = legacyDir?.list()
        if (legacyDir == null || names.isNullOrEmpty()) {
            done()
            return
        }
        val task = SafeMoveFilesTask(legacyDir, YoStorage.getLandscapeStorageAccess().dir, names)
        task.onFinishCallback = Task.FinishCallback {
            val error = task.getError()
            if (error == null) done() else errorFinish(RsError("landscapeStorageMigration", error.message, error))
        }
        task.start()
    }

    companion object {
        private fun legacyDir(): File? =
            AppContext.getContext().getExternalFilesDir(null)?.let { File(it, "landscape") }

        /**
         * Whether the legacy folder still holds anything.
         */
        @JvmStatic
        fun isNeeded(): Boolean = !legacyDir()?.list().isNullOrEmpty()
    }
}
