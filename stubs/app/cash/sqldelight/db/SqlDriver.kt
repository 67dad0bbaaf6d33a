// Stand-in for SQLDelight's runtime (app.cash.sqldelight:runtime 2.x, app.cash.sqldelight.db):
// the part of its API the app calls, with the same names and shapes: SqlDriver, SqlSchema,
// QueryResult, SqlCursor and SqlPreparedStatement. The driver runs on Android's SQLite (see
// AndroidSqliteDriver).
package app.cash.sqldelight.db

import java.io.Closeable

/**
 * Runs SQL statements; values are bound to the statement's `?` parameters by [binders].
 */
interface SqlDriver : Closeable {
    fun <R> executeQuery(
        identifier: Int?,
        sql: String,
        mapper: (SqlCursor) -> QueryResult<R>,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)? = null,
    ): QueryResult<R>

    /**
     * The number of rows changed.
     */
    fun execute(
        identifier: Int?,
        sql: String,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)? = null,
    ): QueryResult<Long>
}

/**
 * Creates a database's tables, or upgrades them from an older version.
 */
interface SqlSchema<T : QueryResult<Unit>> {
    val version: Long

    fun create(driver: SqlDriver): T

    fun migrate(driver: SqlDriver, oldVersion: Long, newVersion: Long): T
}

/**
 * The result of a statement; the synchronous drivers return a [Value].
 */
interface QueryResult<T> {
    val value: T

    class Value<T>(override val value: T) : QueryResult<T>

    companion object {
        val Unit: Value<kotlin.Unit> = Value(kotlin.Unit)
    }
}

/**
 * The rows of a query, read one at a time; columns by index from 0.
 */
interface SqlCursor {
    fun next(): QueryResult<Boolean>

    fun getString(index: Int): String?

    fun getLong(index: Int): Long?
}

/**
 * Binds values to a statement's parameters, by index from 0.
 */
interface SqlPreparedStatement {
    fun bindString(index: Int, string: String?)

    fun bindLong(index: Int, long: Long?)
}
