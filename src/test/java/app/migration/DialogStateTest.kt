/*
 * Checks the plain dialog state holders. The displayed and hidden factories set opposite flags and
 * keep the item id. The holder returns the exact state it was given and then the one that replaced
 * it. A titled item formats its title in toString.
 */
package app.migration

import app.dialog.DialogStateHolder
import app.dialog.ItemDialogState
import app.dialog.LandscapeDialogState
import app.dialog.StationItem
import app.dialog.TitledItemState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class DialogStateTest {
    @Test
    fun statesKeepTheirItemTitleAndVisibility() {
        val shown = ItemDialogState.createDisplayed(3, StationItem("ws1"))
        assertTrue(shown.displayed)
        assertFalse(shown.hidden)
        assertEquals("ws1", shown.itemId)
        val hidden = ItemDialogState.createHidden(4, StationItem("ws2"))
        assertTrue(hidden.hidden)
        assertFalse(hidden.displayed)

        val landscape = LandscapeDialogState(true, "com.yowindow.village")
        val holder = DialogStateHolder(landscape)
        assertSame(landscape, holder.dialogState)
        // Replacing the state is seen through the same holder instance.
        holder.dialogState = LandscapeDialogState(false, "com.yowindow.ocean")
        assertFalse(holder.dialogState.visible)

        val titled = TitledItemState(1, "Ocean", true)
        assertEquals("t=Ocean", titled.toString())
        assertTrue(titled.selected)
    }
}
