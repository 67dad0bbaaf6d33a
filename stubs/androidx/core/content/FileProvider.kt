// Stand-in for androidx.core's FileProvider (not served by the registries here): hands another app
// a file of this app's cache as a content uri, content://<authority>/<path under the cache>, and
// serves it read-only; a path that leads out of the cache is refused.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

open class FileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    private fun fileOf(uri: Uri): File {
        val root = checkNotNull(context).cacheDir.canonicalFile
        val file = File(root, uri.path ?: "").canonicalFile
        if (!file.path.startsWith(root.path + File.separator)) throw FileNotFoundException(uri.toString())
        return file
    }

    /**
     * This always opens read-only and ignores mode, unlike androidx, which opens with the access
     * that mode asks for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileOf(uri).extension) ?: "application/octet-stream"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileOf(uri)
        val cursor = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
        cursor.addRow(arrayOf<Any>(file.name, file.length()))
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    /**
     * This throws, unlike androidx, which deletes the file.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val root = context.cacheDir.canonicalPath
            val path = file.canonicalPath
            require(path.startsWith(root + File.separator)) { "$file is not in the cache" }
            // Unlike androidx, which puts a configured root name first, the uri path here is the
            // file's path under the cache.
            return Uri.Builder().scheme("content").authority(authority).path(path.substring(root.length)).build()
        }
    }
}
