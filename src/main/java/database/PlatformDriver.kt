package database

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.db.DatabaseFactory

/**
 * The app's database: its schema (the appdata file records and the showcase records) and the
 * driver of its file, opened on first use.
 */
object PlatformDriver {
    const val DB_NAME = "yowindow.db"

    private val CREATE_STATEMENTS = listOf(
        "CREATE TABLE IF NOT EXISTS appdata_file (path TEXT NOT NULL PRIMARY KEY, date TEXT NOT NULL)",
        "CREATE TABLE IF NOT EXISTS showcase (id TEXT NOT NULL PRIMARY KEY, json TEXT NOT NULL)",
    )

    val driver: SqlDriver by lazy { DatabaseFactory().createDatabase(DB_NAME) }

    fun schema(): SqlSchema<QueryResult.Value<Unit>> = Schema

    /**
     * Every table is created when missing, so an upgrade from any older version adds the tables
     * that version did not have.
     */
    private object Schema : SqlSchema<QueryResult.Value<Unit>> {
        override val version: Long = 1

        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            for (sql in CREATE_STATEMENTS) driver.execute(null, sql, 0)
            return QueryResult.Unit
        }

        override fun migrate(driver: SqlDriver, oldVersion: Long, newVersion: Long): QueryResult.Value<Unit> =
            create(driver)
    }
}
