package yo.lib.mp.model.appdata

import rs.core.file.FileDownloadTask
import rs.core.file.Storage
import store.StoreConfig
import java.io.File

/**
 * Downloads a file of the appdata server, by its path on the server and its version, into the
 * appdata folder of the app's files (the version goes into the local name, so a new version is a
 * new file). The server is the "appdata" server of StoreConfig.
 */
class AppdataFileDownloadTask(val serverPath: String, val fileVersion: Long) : FileDownloadTask(
    StoreConfig.serverUrl(AppdataServer.SERVER_NAME) + "/" + serverPath.trimStart('/') + "?v=" + fileVersion,
    localFile(serverPath, fileVersion),
) {
    private companion object {
        /**
         * "flag/256/fr.png" version 3 gives FILES/appdata/flag/256/fr_3.png.
         */
        fun localFile(serverPath: String, fileVersion: Long): File {
            val path = serverPath.trimStart('/')
            val slash = path.lastIndexOf('/')
            val name = path.substring(slash + 1)
            val dot = name.lastIndexOf('.')
            val versioned = if (dot == -1) "${name}_$fileVersion" else name.substring(0, dot) + "_" + fileVersion + name.substring(dot)
            val dir = File(Storage.internalDirPath, AppdataServer.LOCAL_DIR_NAME + "/" + path.substring(0, slash + 1))
            return File(dir, versioned)
        }
    }
}
