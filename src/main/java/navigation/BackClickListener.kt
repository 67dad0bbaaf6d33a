package navigation

import android.app.Activity
import android.view.View

/**
 * A click that acts as the back button of [activity].
 */
class BackClickListener(private val activity: Activity) : View.OnClickListener {
    @Suppress("DEPRECATION")
    override fun onClick(v: View?) {
        activity.onBackPressed()
    }
}
