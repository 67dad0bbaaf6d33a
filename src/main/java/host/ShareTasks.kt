package host

import android.content.Intent
import android.net.Uri
import core.AppContext
import rs.core.task.Task
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Makes the share intent of a landscape file on the device (a file or content url); [getIntent]
 * is null when there is nothing to share.
 */
class ShareTask(private val info: LandscapeInfo) : Task() {
    private var intent: Intent? = null

    fun getIntent(): Intent? = intent

    override fun doStart() {
        val id = info.id
        if (LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id)) {
            val send = Intent(Intent.ACTION_SEND)
            send.type = "image/*"
            send.putExtra(Intent.EXTRA_STREAM, Uri.parse(id))
            send.putExtra(Intent.EXTRA_SUBJECT, info.name ?: "")
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent = Intent.createChooser(send, AppContext.getContext().getString(yo.app.R.string.app_name))
        }
        done()
    }
}

object ShareTasks {
    fun createShareTask(info: LandscapeInfo): ShareTask = ShareTask(info)
}
