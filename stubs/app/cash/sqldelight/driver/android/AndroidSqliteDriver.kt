// Stand-in for SQLDelight's Android driver (app.cash.sqldelight:android-driver 2.x, an AAR that
// Maven cannot put on the class path): AndroidSqliteDriver on Android's own SQLite
// (android.database.sqlite, which Robolectric provides), opening the named database file in the
// app's database folder and letting the schema create or upgrade it.
package app.cash.sqldelight.driver.android

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteProgram
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import app.cash.sqldelight.db.SqlSchema

class AndroidSqliteDriver private constructor(
    private val openHelper: SQLiteOpenHelper?,
    private val openDatabase: SQLiteDatabase?,
) : SqlDriver {
    /**
     * A null name opens an in-memory database.
     */
    constructor(schema: SqlSchema<QueryResult.Value<Unit>>, context: Context, name: String? = null) :
        this(Callback(schema, context, name), null)

    private val database: SQLiteDatabase by lazy { openDatabase ?: openHelper!!.writableDatabase }

    /**
     * The identifier is ignored, so each call prepares its statement anew, where the SQLDelight
     * Android driver keeps statements in a cache keyed by identifier.
     */
    override fun <R> executeQuery(
        identifier: Int?,
        sql: String,
        mapper: (SqlCursor) -> QueryResult<R>,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?,
    ): QueryResult<R> {
        val statement = Statement(parameters)
        binders?.invoke(statement)
        val cursor = database.rawQueryWithFactory({ _, driver, editTable, query ->
            statement.bindTo(query)
            SQLiteCursor(driver, editTable, query)
        }, sql, null, "")
        return cursor.use { mapper(AndroidCursor(it)) }
    }

    override fun execute(
        identifier: Int?,
        sql: String,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?,
    ): QueryResult<Long> {
        val statement = Statement(parameters)
        binders?.invoke(statement)
        return database.compileStatement(sql).use {
            statement.bindTo(it)
            QueryResult.Value(it.executeUpdateDelete().toLong())
        }
    }

    override fun close() {
        if (openHelper != null) openHelper.close() else openDatabase?.close()
    }

    private class Callback(
        private val schema: SqlSchema<QueryResult.Value<Unit>>,
        context: Context,
        name: String?,
    ) : SQLiteOpenHelper(context, name, null, schema.version.toInt()) {
        override fun onCreate(db: SQLiteDatabase) {
            schema.create(AndroidSqliteDriver(null, db))
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            schema.migrate(AndroidSqliteDriver(null, db), oldVersion.toLong(), newVersion.toLong())
        }
    }

    /**
     * Keeps the bound values until the statement is compiled.
     */
    private class Statement(parameters: Int) : SqlPreparedStatement {
        private val values = arrayOfNulls<Any>(parameters)

        override fun bindString(index: Int, string: String?) {
            values[index] = string
        }

        override fun bindLong(index: Int, long: Long?) {
            values[index] = long
        }

        fun bindTo(program: SQLiteProgram) {
            for ((i, value) in values.withIndex()) {
                when (value) {
                    null -> program.bindNull(i + 1)
                    is Long -> program.bindLong(i + 1, value)
                    else -> program.bindString(i + 1, value.toString())
                }
            }
        }
    }

    private class AndroidCursor(private val cursor: Cursor) : SqlCursor {
        override fun next(): QueryResult<Boolean> = QueryResult.Value(cursor.moveToNext())

        override fun getString(index: Int): String? = if (cursor.isNull(index)) null else cursor.getString(index)

        override fun getLong(index: Int): Long? = if (cursor.isNull(index)) null else cursor.getLong(index)
    }
}
