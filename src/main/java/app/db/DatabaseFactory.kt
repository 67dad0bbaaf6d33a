/*
 * Builds an Android SQLite driver for the named database file from the platform schema and the
 * application context.
 */
package app.db

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import core.AppContext
import database.PlatformDriver

class DatabaseFactory {
    fun createDatabase(dbName: String): SqlDriver {
        val schema = PlatformDriver.schema()
        val context = AppContext.get()
        return AndroidSqliteDriver(schema, context,dbName)
    }
}
