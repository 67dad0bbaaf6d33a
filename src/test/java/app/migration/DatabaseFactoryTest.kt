package app.migration

import app.cash.sqldelight.db.QueryResult
import app.db.DatabaseFactory
import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseFactoryTest {
    private fun paths(driver: app.cash.sqldelight.db.SqlDriver, minDate: String): List<String> =
        driver.executeQuery(null, "SELECT path FROM appdata_file WHERE date >= ? ORDER BY path", { c ->
            val list = ArrayList<String>()
            while (c.next().value) list.add(c.getString(0)!!)
            QueryResult.Value(list)
        }, 1) { bindString(0, minDate) }.value

    @Test
    fun theSchemaCreatesTheFileAndItsRowsOutliveTheDriver() {
        val context = RuntimeEnvironment.getApplication()
        AppContext.setContext(context)
        val driver = DatabaseFactory().createDatabase("factory-test.db")
        for ((path, date) in listOf("landscape/a" to "2030-01-01", "landscape/b'; DROP TABLE x" to "2020-01-01")) {
            driver.execute(null, "INSERT INTO appdata_file (path, date) VALUES (?, ?)", 2) {
                bindString(0, path)
                bindString(1, date)
            }
        }
        assertEquals(listOf("landscape/a"), paths(driver, "2025-01-01"))
        assertEquals(0L, driver.execute(null, "DELETE FROM showcase WHERE id = ?", 1) { bindString(0, "none") }.value)
        driver.close()
        assertTrue(context.getDatabasePath("factory-test.db").exists())

        // Opened again, the schema finds its tables and the rows are there.
        val again = DatabaseFactory().createDatabase("factory-test.db")
        assertEquals(listOf("landscape/a", "landscape/b'; DROP TABLE x"), paths(again, "2000-01-01"))
        again.close()
    }
}
