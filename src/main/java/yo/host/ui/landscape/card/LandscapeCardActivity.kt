package yo.host.ui.landscape.card

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cardres.CardIds
import cardres.CardLayouts
import landscape.card.LandscapeCardFragment

/**
 * The landscape card screen: a [LandscapeCardFragment] with the intent's extras as its arguments
 * ("item", "locationId", "scrollToComments", "commentHex", "domain"). The card sets the result
 * and finishes.
 */
open class LandscapeCardActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(CardLayouts.landscapeCardActivity)
        if (savedInstanceState != null) return
        val fragment = LandscapeCardFragment()
        fragment.arguments = intent.extras
        supportFragmentManager.beginTransaction().add(CardIds.cardContainer, fragment).commitNow()
    }

    private fun cardFragment(): LandscapeCardFragment? =
        supportFragmentManager.findFragmentById(CardIds.cardContainer) as LandscapeCardFragment?

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (cardFragment()?.onBackPressed() == true) return
        super.onBackPressed()
    }
}

/**
 * The card as a dialog over the organizer (tablets); it keeps its header when the orientation
 * changes.
 */
class LandscapeCardDialogActivity : LandscapeCardActivity()
