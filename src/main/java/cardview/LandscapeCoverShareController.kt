/*
 * Shares a landscape's cover in three steps. A CoverImageLoader fetches the bitmap. onBitmap
 * writes it to a PNG in the cache's share folder. A chooser for an ACTION_SEND intent then goes to
 * onShareIntent. onProgress is true from the start of a share until the bitmap callback arrives,
 * and a missing bitmap goes to onError instead.
 */
package cardview

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.content.FileProvider
import carddata.LandscapeItem
import cover.CoverImageLoader
import i18n.Translator
import rs.core.event.EventListeners
import java.io.File
import java.io.FileOutputStream

/**
 * Shares a landscape's cover: writes the picture to the app's cache and makes the chooser intent
 * that sends it with the landscape's name. [onProgress] tells while it works, [onError] why it
 * failed.
 */
class LandscapeCoverShareController(private val activity: Activity) {
    var onError: (String) -> Unit = {}
    var onProgress: (Boolean) -> Unit = {}
    var onShareIntent: (Intent) -> Unit = {}
    private var loader: CoverImageLoader? = null

    fun share(item: LandscapeItem) {
        // A new share disposes of any earlier loader, and only the latest one is kept for dispose.
        loader?.dispose()
        val l = CoverImageLoader(activity)
        l.onBitmapReady.addListener(EventListeners.create<Bitmap?> { b -> onBitmap(item, b) })
        loader = l
        onProgress(true)
        l.load(item)
    }

    private fun onBitmap(item: LandscapeItem, bitmap: Bitmap?) {
        // Progress ends before the null check, so a failed load also clears it.
        onProgress(false)
        if (bitmap == null) {
            onError(Translator.get("The picture is not available"))
            return
        }
        val dir = File(activity.cacheDir, "share")
        dir.mkdirs()
        // Every share writes to the same file name, overwriting the previous cover.
        val file = File(dir, "cover.png")
        // PNG is lossless, so the quality of 100 has no effect.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val send = Intent(Intent.ACTION_SEND)
        send.type = "image/png"
        // The authority, package name plus ".share", must match a FileProvider declared in the
        // app's manifest.
        send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.packageName + ".share", file))
        // The landscape id is used as the text when the info or its name is null.
        send.putExtra(Intent.EXTRA_TEXT, item.info?.name ?: item.landscapeId)
        // The flag lets the receiving app read the content uri.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        onShareIntent(Intent.createChooser(send, Translator.get("Share")))
    }

    fun dispose() {
        loader?.dispose()
        loader = null
    }
}
