/*
 * Checks that the notification options node reads its values from the stored options tree, falling
 * back to defaults for keys the tree lacks. It also checks that the node writes itself back when
 * the tree is saved. The stored tree sets only enable and the rain flag, so the other options show
 * their defaults. After one change, the saved node holds only the values that differ from their
 * defaults.
 */
package app.migration

import app.notification.NotificationOptions
import core.AppContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.core.json.JsonUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.storage.YoStorage

@RunWith(RobolectricTestRunner::class)
class NotificationOptionsTest {
    @Test
    fun theNodeReadsDefaultsAndIsSavedInTheOptionsTree() {
        AppContext.setContext(RuntimeEnvironment.getApplication())
        YoStorage.writeJson(
            "options",
            JsonObject(mapOf("notification" to JsonObject(mapOf(
                "enable" to JsonPrimitive(false),
                "rain" to JsonObject(mapOf("enabled" to JsonPrimitive(false))),
            ))))
        )
        // Loading takes the stored enable and rain values, while keys absent from the tree keep
        // their defaults.
        YoModel.options.load()
        assertFalse(NotificationOptions.enable)
        assertTrue(NotificationOptions.enableOnLockScreen)
        assertFalse(NotificationOptions.rainOption.isEnabled)
        assertTrue(NotificationOptions.temperatureOption.isEnabled)
        assertTrue(NotificationOptions.alertsOption.isEnabled)
        // API 35: the theme is always the default one.
        assertEquals("default", NotificationOptions.theme)

        // Saved with the tree; values equal to their defaults are left out.
        NotificationOptions.temperatureOption.isEnabled = false
        YoModel.options.save()
        // Reads the saved tree back from storage; checkNotNull fails here if the notification node
        // was not written.
        val stored = checkNotNull(YoStorage.readJson("options")?.get("notification")).jsonObject
        // With true as the fallback, this check passes only if false was actually written.
        assertEquals(false, JsonUtil.getBoolean(stored, "enable", true))
        assertNull(stored["enableOnLockScreen"])
        assertEquals(false, JsonUtil.getBoolean(JsonUtil.getObject(stored, "temperature"), "enable", true))
        // Rain is stored under the key enabled while temperature uses enable, so each is read
        // under its own key.
        assertEquals(false, JsonUtil.getBoolean(JsonUtil.getObject(stored, "rain"), "enabled", true))
        assertEquals("default", JsonUtil.getString(stored, "theme"))
    }
}
