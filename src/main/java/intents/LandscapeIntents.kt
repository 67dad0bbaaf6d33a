package intents

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * Intents between the card and the landscape screens it opens.
 */
object LandscapeIntents {
    /**
     * Opens [uri] in this app with [extras].
     */
    fun createIntent(context: Context, uri: Uri, extras: Bundle): Intent {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setPackage(context.packageName)
        intent.putExtras(extras)
        return intent
    }

    /**
     * What a landscape screen answered: its "resultCode" extra (0 when missing) and the landscape
     * it worked on.
     */
    fun parseResult(data: Intent): LandscapeOrganizerResult {
        val result = LandscapeOrganizerResult(data.getIntExtra("resultCode", 0))
        result.landscapeId = data.getStringExtra("landscapeId")
        result.selectedLandscapeId = data.getStringExtra("selectedLandscapeId")
        result.isLandscapeModified = data.getBooleanExtra("isLandscapeModified", false)
        return result
    }
}
