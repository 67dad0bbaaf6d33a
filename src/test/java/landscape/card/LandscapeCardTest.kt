/*
 * Runs the landscape card screen end to end: each test opens the card through CardScreen inside a
 * started AppStart and checks views, dialogs, toasts, started intents and the activity result. The
 * extras pick the landscape: ocean is locked under the free licence, village can be selected, and
 * town offers a rewarded video. Comments are seeded through CommentsService before the card opens,
 * because the card lists them when it starts. setUp resets the static comments, sign-in, licence
 * and landscape state that tests change, and tearDown restores the BuildFlags that some tests
 * switch on.
 */
package landscape.card

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import app.AppStart
import androidx.lifecycle.ViewModelProvider
import commentsmodel.CommentsViewModel
import commentsmodel.SignInViewModel
import commentsservice.CommentsService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import platform.BuildFlags
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import yo.ui.view.YoSwitch
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.host.ui.landscape.card.LandscapeCardDialogActivity

@RunWith(RobolectricTestRunner::class)
class LandscapeCardTest {
    /**
     * Ocean and village carry a location id and town carries none; each property is one Bundle
     * reused by every card opened from it.
     */
    private val ocean = CardScreen.extras("item" to "com.yowindow.ocean", "locationId" to "100000000")
    private val village = CardScreen.extras("item" to "com.yowindow.village", "locationId" to "100000000")
    private val town = CardScreen.extras("item" to "com.yowindow.town")

    @Before
    fun setUp() {
        // The comments service is static, so clearing it keeps counts such as "Comments: 1" and
        // the page of 10 free of other tests' comments.
        CommentsService.clear()
        // No signed-in account, so the comments part starts with the login button shown.
        SignInViewModel.account.setValue(null)
        // The free licence and fresh landscape infos: no purchase or trial left from another test.
        YoModel.licenseManager.updatePurchase(null)
        // A running trial is restarted with a zero length, so the ocean card shows Unlock and the
        // 7-day trial offer again.
        if (YoModel.licenseManager.isTrial) YoModel.licenseManager.startTrial(0)
        // Reloading the infos undoes attributes that tests change, such as the ice option set true
        // below.
        NativeLandscapeInfos.load()
    }

    @After
    fun tearDown() {
        // The flags are static and @After runs even when a test fails, so a true flag never
        // reaches the next test.
        BuildFlags.adsDisabled = false
        BuildFlags.regionButtonEnabled = false
    }

    private fun card(
        extras: android.os.Bundle,
        type: Class<out LandscapeCardActivity> = LandscapeCardActivity::class.java,
        block: (CardScreen) -> Unit
    ) {
        // Nested use closes the card (pause, stop, destroy) before the app; CardScreen's init has
        // already idled 300 ms before block runs.
        AppStart().use { app -> CardScreen(app, extras, type).use(block) }
    }

    @Test
    fun theCoverShowsThePictureAndTheTitle() = card(ocean) { card ->
        assertEquals("Ocean", card.text(R.id.cover_title))
        assertTrue(card.isShown(R.id.cover_title))
        assertTrue(card.view<ImageView>(R.id.cover_fragment_image).drawable is BitmapDrawable)
        // A locked landscape wears the notice badge.
        assertTrue(card.isShown(R.id.badge_container))
        assertTrue(card.isShown(R.id.notice_view))
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    fun inLandscapeTheCoverShowsTheTitleAndTheBadge() = card(ocean) { card ->
        assertEquals("Ocean", card.text(R.id.cover_title))
        assertTrue(card.isShown(R.id.notice_view))
    }

    @Test
    fun threeCardsOpenOneAfterAnotherInOneProcess() = AppStart().use { app ->
        val screen = LandscapeCardActivity::class.java
        // One app opens three cards in turn, the third through the dialog activity type, so each
        // close must leave the app able to open the next.
        for ((extras, type) in listOf(village to screen, ocean to screen, village to LandscapeCardDialogActivity::class.java)) {
            CardScreen(app, extras, type).use { card ->
                val locked = extras === ocean
                assertEquals(if (locked) "Ocean" else "Classic", card.text(R.id.cover_title))
                assertEquals(locked, card.isShown(R.id.notice_view))
                assertEquals(if (locked) "Unlock" else "Select", card.text(R.id.primary_button))
            }
        }
    }

    @Test
    fun theOptionTogglesShowTheManifestsCheckBoxesAndKeepTheirChange() = card(ocean) { card ->
        val container = card.view<LinearLayout>(R.id.options_container)
        // Each child of options_container is a YoSwitch, one per option, in the order the checks
        // below expect.
        val toggles = (0 until container.childCount).map { container.getChildAt(it) as YoSwitch }
        assertEquals(listOf("Fish and ships", "Sand", "Ice"), toggles.map { it.switch.text.toString() })
        assertEquals(listOf(true, true, false), toggles.map { it.isChecked() })
        // Clicking the third switch writes the "ice" attribute into LandscapeInfoCollection at
        // once, without pressing Select.
        toggles[2].switch.performClick()
        assertEquals(true, LandscapeInfoCollection.get("com.yowindow.ocean").getBooleanAttribute("ice"))
    }

    @Test
    fun thePrimaryAndSecondaryButtonsFollowTheLicence() {
        card(village) { card ->
            assertEquals("Select", card.text(R.id.primary_button))
            assertFalse(card.isShown(R.id.secondary_button))
        }
        // Under the free licence the locked ocean card adds the trial offer; its video offer stays
        // hidden, unlike the town card below.
        card(ocean) { card ->
            assertEquals("Unlock", card.text(R.id.primary_button))
            assertEquals("Try free for 7 days", card.text(R.id.secondary_button))
            assertFalse(card.isShown(R.id.video_offer_section))
        }
    }

    @Test
    fun theGeoBindingDialogChangesTheBindingThatTheResultCarries() = card(village) { card ->
        assertTrue(card.isShown(R.id.binding_property))
        val property = card.view<yo.ui.view.PropertyView>(R.id.binding_property)
        assertEquals("For all locations", property.summaryView.text.toString())
        // performClick bypasses CardScreen's idle, so the list dialog is given time to show before
        // pick(1) chooses the second row.
        property.performClick()
        card.idle()
        card.pick(1)
        assertEquals("For this location only", property.summaryView.text.toString())
        assertTrue(card.latestDialog() == null)
        // The binding chosen in the dialog leaves the card in the result extra
        // "geoLandscapeBinding".
        card.click(R.id.primary_button)
        assertEquals("location", card.result.second!!.getStringExtra("geoLandscapeBinding"))
    }

    @Test
    fun commentsListLoadMoreLoginNameDialogReplyEditRegionAndLogout() {
        val key = "landscape:com.yowindow.ocean"
        // Eleven comments from Ann and one from Hans make 12; Hans's is added last, so it heads
        // the newest-first list.
        for (i in 1..11) CommentsService.addComment(key, "Ann", "comment $i")
        CommentsService.addComment(key, "Hans", "from Germany", region = "DE")
        // The region button flag is set before the card opens, and tearDown resets it.
        BuildFlags.regionButtonEnabled = true
        card(ocean) { card ->
            // A page of 10, newest first, then "Load more".
            assertEquals(10, card.texts(R.id.comment_text).size)
            assertEquals("from Germany", card.texts(R.id.comment_text)[0])
            card.click(R.id.footer_button)
            // "Load more" fetches the remaining 2 and the footer hides once nothing is left.
            assertEquals(12, card.texts(R.id.comment_text).size)
            assertFalse(card.isShown(R.id.footer_button))

            // Log in; the first comment asks for the name.
            assertTrue(card.isShown(R.id.login_button))
            card.click(R.id.login_button)
            assertTrue(card.isShown(R.id.logout_button))
            card.view<EditText>(R.id.comment_input).setText("Nice waves")
            card.click(R.id.comment_send)
            // The first comment from this account opens the name dialog; typeIntoDialog fills it
            // and presses OK, after which the comment is posted under that name.
            card.typeIntoDialog("Bob")
            assertEquals("Nice waves", card.texts(R.id.comment_text)[0])
            assertEquals("Bob", card.texts(R.id.comment_author)[0])

            // Edit the own comment (only it has Edit).
            assertEquals(1, card.all<android.view.View>(R.id.comment_edit).size)
            card.click(R.id.comment_edit)
            assertEquals("Nice waves", card.view<EditText>(R.id.comment_input).text.toString())
            card.view<EditText>(R.id.comment_input).setText("Nice big waves")
            card.click(R.id.comment_send)
            assertEquals("Nice big waves", card.texts(R.id.comment_text)[0])

            // Reply to Hans's comment from the reply panel.
            card.all<android.view.View>(R.id.comment_reply)[1].performClick()
            card.idle()
            assertTrue(card.isShown(R.id.reply_text))
            assertEquals("Reply to Hans", card.text(R.id.reply_title))
            card.view<EditText>(R.id.reply_text).setText("Danke")
            card.click(R.id.reply_send)
            assertFalse(card.isShown(R.id.reply_text))
            assertEquals("Danke", card.texts(R.id.comment_text)[0])

            // The region shows the device's country only.
            card.click(R.id.region_button)
            assertFalse(card.texts(R.id.comment_text).contains("from Germany"))
            card.click(R.id.region_button)
            assertTrue(card.texts(R.id.comment_text).contains("from Germany"))

            card.click(R.id.logout_button)
            assertTrue(card.isShown(R.id.login_button))
            assertFalse(card.isShown(R.id.logout_button))

            // Once the comments part is removed, the card's comments model keeps none of its listeners.
            val parent = card.activity.supportFragmentManager.fragmentList.first { it is LandscapeCardFragment }
            val model = ViewModelProvider(parent).get(CommentsViewModel::class.java)
            parent.childFragmentManager.beginTransaction().remove(parent.childFragmentManager.findFragmentByTag("CommentsFragment")!!).commitNow()
            assertFalse(model.loadingStatus.onChange.hasListeners() || model.error.onChange.hasListeners())
        }
    }

    @Test
    fun openedAtItsCommentsTheCardShowsTheAskedForCommentsRow() {
        // 14 comments; asked is the sixth oldest, index 5.
        val comments = (1..14).map { CommentsService.addComment("landscape:com.yowindow.village", "Ann", "comment $it") }
        val asked = comments[5]
        val extras = CardScreen.extras(
            "item" to "com.yowindow.village", "locationId" to "#home", "scrollToComments" to true,
            "commentHex" to asked.id, "domain" to "yowindow.com"
        )
        card(extras) { card ->
            val list = card.view<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
            // Every adapter item is laid out as a child, so child index equals adapter position.
            assertEquals(list.adapter!!.getItemCount(), list.childCount)
            // Newest first: the ninth comment, under the header.
            val row = list.getChildAt(9)
            assertEquals(asked.text, row.findViewById<android.widget.TextView>(R.id.comment_text).text.toString())
            // The row lies wholly inside the scrolled window, so the card has scrolled it into
            // view.
            assertTrue(row.top >= list.scrollY && row.bottom <= list.scrollY + list.height)
        }
    }

    @Test
    fun theServerInfoTellsTheKeyAndTheCommentCount() {
        // The server key is "landscape:" followed by the landscape id, which the info text repeats
        // with the count.
        CommentsService.addComment("landscape:com.yowindow.ocean", "Ann", "hello")
        card(ocean) { card ->
            assertEquals("Server id: landscape:com.yowindow.ocean\nComments: 1", card.text(R.id.server_info_text))
        }
    }

    @Test
    fun shareStartsTheChooserWithTheCoverForRequestCode11() = card(ocean) { card ->
        card.menu(16)
        val started = shadowOf(card.activity).nextStartedActivityForResult
        assertEquals(11, started.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        val send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        assertEquals("Ocean", send.getStringExtra(Intent.EXTRA_TEXT))
        // The cover goes as a content uri, which the receiving app can read.
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("content", stream.scheme)
        // The content uri is queried through the card's own resolver; the returned row's second
        // column must be positive.
        card.activity.contentResolver.query(stream, null, null, null, null)!!.use { assertTrue(it.moveToFirst() && it.getLong(1) > 0) }
    }

    @Test
    fun theSurpriseMenuListsTheManifestsSurprisesAndFinishesWithThePick() = card(ocean) { card ->
        card.menu(2)
        val list = (card.latestDialog() as AlertDialog).listView
        assertEquals(2, list.adapter.count)
        card.pick(1)
        assertTrue(card.activity.isFinishing)
        val (code, data) = card.result
        assertEquals(Activity.RESULT_OK, code)
        assertEquals(14, data!!.getIntExtra("resultCode", 0))
        assertEquals("yellowSubmarine", data.getStringExtra("surpriseId"))
    }

    @Test
    fun unlockScreenAndRewardedVideoOffer() {
        card(ocean) { card ->
            card.click(R.id.primary_button)
            val dialog = checkNotNull(card.latestDialog())
            assertEquals("Unlock all landscapes", (dialog.findViewById<android.widget.TextView>(R.id.title)).text.toString())
            assertEquals("Get the full version to use this landscape", dialog.findViewById<android.widget.TextView>(R.id.message).text.toString())
            // The card gives no image: the phone layout hides it.
            assertFalse(dialog.findViewById<ImageView>(R.id.image).isShown)
            val button = dialog.findViewById<android.widget.Button>(R.id.unlock_button)
            assertEquals("Unlock", button.text.toString())
            // The tap starts the purchase of the subscription in the store screen.
            button.performClick()
            val started = shadowOf(card.activity).nextStartedActivity
            assertEquals(billing.StoreIntentFactory.ACTION_STORE, started.action)
            // The store intent carries 1 in the subscription extra, and -1 would mean that the
            // extra is missing.
            assertEquals(1, started.getIntExtra(billing.StoreIntentFactory.EXTRA_SUBSCRIPTION, -1))
        }
        card(town) { card ->
            assertTrue(card.isShown(R.id.video_offer_section))
            assertEquals("Watch a video and use this landscape free for 3 days", card.text(R.id.video_offer_text))
            // The ad stand-in has no video: nothing is granted.
            card.click(R.id.video_offer_button)
            assertEquals("No video is available now, try again later", card.toast)
            assertEquals("Unlock", card.text(R.id.primary_button))
            // With ads off the offer answers at once with the reward: a free licence.
            BuildFlags.adsDisabled = true
            card.click(R.id.video_offer_button)
            assertEquals("The landscape is yours for 3 days", card.toast)
            assertEquals("Select", card.text(R.id.primary_button))
            assertFalse(card.isShown(R.id.video_offer_section))
        }
    }

    @Test
    fun confirmAndActionDialogsAndToasts() = card(ocean) { card ->
        card.click(R.id.secondary_button)
        assertEquals(
            "Try the landscape free for 7 days?",
            shadowOf(card.latestDialog() as AlertDialog).message.toString()
        )
        card.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("The landscape is yours for 7 days", card.toast)
        assertEquals("Select", card.text(R.id.primary_button))
        assertFalse(card.isShown(R.id.secondary_button))

        // This menu item opens a list of report reasons; picking row 1 reports the landscape and
        // toasts the chosen reason.
        card.menu(1048576)
        card.pick(1)
        assertEquals("Thank you, the landscape is reported: Spam", card.toast)
    }

    @Test
    fun selectingSetsTheResultAndFinishesTheScreen() = card(village, LandscapeCardDialogActivity::class.java) { card ->
        card.click(R.id.primary_button)
        assertTrue(card.activity.isFinishing)
        val (code, data) = card.result
        assertEquals(Activity.RESULT_OK, code)
        assertNotNull(data)
        assertEquals("com.yowindow.village", data!!.getStringExtra("selectedLandscapeId"))
        assertEquals("com.yowindow.village", data.getStringExtra("item"))
        assertEquals("all", data.getStringExtra("geoLandscapeBinding"))
        assertEquals(0, data.getIntExtra("resultCode", -1))
        assertEquals("com.yowindow.village", data.dataString)
    }
}
