package cover

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import carddata.LandscapeItem
import rs.core.event.Signal
import rs.lib.mp.pixi.Size
import java.io.IOException

/**
 * Loads a landscape's cover picture, the asset "cover.png" in the landscape's folder, scaled to fit
 * [setSize]. [onBitmapReady] gets the bitmap, or null when there is none, on the main thread's
 * next turn; a disposed loader tells nothing.
 */
class CoverImageLoader(private val context: Context) {
    val onBitmapReady = Signal()
    private var size: Size? = null
    private var disposed = false
    private val handler = Handler(Looper.getMainLooper())

    fun setSize(size: Size) {
        this.size = size
    }

    fun load(item: LandscapeItem) {
        val path = item.info?.localPath?.let { "$it/cover.png" }
        handler.post {
            if (disposed) return@post
            onBitmapReady.dispatch(path?.let { decode(it) })
        }
    }

    private fun decode(path: String): Bitmap? {
        val bitmap = try {
            context.assets.open(path).use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        } ?: return null
        val s = size ?: return bitmap
        val scale = minOf(s.width / bitmap.width, s.height / bitmap.height)
        if (scale >= 1f) return bitmap
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
    }

    fun dispose() {
        disposed = true
        onBitmapReady.removeAll()
    }
}
