// Stand-in for SQLDelight's Android driver (app.cash.sqldelight.driver.android.AndroidSqliteDriver),
// which is not served: statements run on an android.database.sqlite database that SQLiteOpenHelper
// opens in the app's databases folder, creating or migrating it with the schema.
package app.cash.sqldelight.driver.android

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteProgram
import app.cash.sqldelight.Query
import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import app.cash.sqldelight.db.SqlSchema

/**
 * Unlike SQLDelight's driver, which opens the database through androidx SupportSQLiteOpenHelper
 * and also takes factory, callback, cache-size and cursor-window options, this stub uses the
 * framework SQLiteOpenHelper directly and takes only the schema, context and name.
 */
class AndroidSqliteDriver(
    schema: SqlSchema<QueryResult.Value<Unit>>,
    context: Context,
    name: String? = null,
) : SqlDriver {
    private val listeners = linkedMapOf<String, MutableSet<Query.Listener>>()
    private val transactions = ThreadLocal<Transacter.Transaction>()
    private var opening: SQLiteDatabase? = null
    private val helper = object : SQLiteOpenHelper(context, name, null, schema.version.toInt()) {
        override fun onCreate(db: SQLiteDatabase) = whileOpening(db) { schema.create(this@AndroidSqliteDriver) }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
            whileOpening(db) { schema.migrate(this@AndroidSqliteDriver, oldVersion.toLong(), newVersion.toLong()) }
    }
    private val database by lazy { helper.writableDatabase }

    private fun whileOpening(db: SQLiteDatabase, block: () -> Unit) {
        opening = db
        try {
            block()
        } finally {
            opening = null
        }
    }

    private fun db(): SQLiteDatabase = opening ?: database

    /**
     * The identifier argument is ignored here and in execute, so every call compiles its SQL anew,
     * whereas SQLDelight's driver keys a cache of compiled statements on that identifier.
     */
    override fun <R> executeQuery(
        identifier: Int?,
        sql: String,
        mapper: (SqlCursor) -> QueryResult<R>,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?,
    ): QueryResult<R> {
        val args = Arguments(parameters).apply { binders?.invoke(this) }
        val cursor = db().rawQueryWithFactory({ _, driver, table, query ->
            args.bindTo(query)
            SQLiteCursor(driver, table, query)
        }, sql, null, "")
        return cursor.use { mapper(AndroidCursor(it)) }
    }

    override fun execute(
        identifier: Int?,
        sql: String,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?,
    ): QueryResult<Long> {
        val args = Arguments(parameters).apply { binders?.invoke(this) }
        return db().compileStatement(sql).use { statement ->
            args.bindTo(statement)
            QueryResult.Value(statement.executeUpdateDelete().toLong())
        }
    }

    override fun newTransaction(): QueryResult<Transacter.Transaction> {
        val enclosing = transactions.get()
        if (enclosing == null) db().beginTransactionNonExclusive()
        val transaction = Transaction(enclosing)
        transactions.set(transaction)
        return QueryResult.Value(transaction)
    }

    override fun currentTransaction(): Transacter.Transaction? = transactions.get()

    override fun addListener(vararg queryKeys: String, listener: Query.Listener) {
        synchronized(listeners) { queryKeys.forEach { listeners.getOrPut(it) { linkedSetOf() }.add(listener) } }
    }

    override fun removeListener(vararg queryKeys: String, listener: Query.Listener) {
        synchronized(listeners) { queryKeys.forEach { listeners[it]?.remove(listener) } }
    }

    override fun notifyListeners(vararg queryKeys: String) {
        val toNotify = linkedSetOf<Query.Listener>()
        synchronized(listeners) { queryKeys.forEach { key -> listeners[key]?.let { toNotify.addAll(it) } } }
        toNotify.forEach { it.queryResultsChanged() }
    }

    override fun close() = helper.close()

    private inner class Transaction(override val enclosingTransaction: Transacter.Transaction?) : Transacter.Transaction() {
        override fun endTransaction(successful: Boolean): QueryResult<Unit> {
            if (enclosingTransaction == null) {
                if (successful) db().setTransactionSuccessful()
                db().endTransaction()
            }
            transactions.set(enclosingTransaction)
            return QueryResult.Unit
        }
    }

    /** Values bound by index from 0, applied to a statement from 1. */
    private class Arguments(count: Int) : SqlPreparedStatement {
        private val values = arrayOfNulls<Any>(count)

        override fun bindBytes(index: Int, bytes: ByteArray?) { values[index] = bytes }
        override fun bindLong(index: Int, long: Long?) { values[index] = long }
        override fun bindDouble(index: Int, double: Double?) { values[index] = double }
        override fun bindString(index: Int, string: String?) { values[index] = string }
        override fun bindBoolean(index: Int, boolean: Boolean?) { values[index] = boolean?.let { if (it) 1L else 0L } }

        fun bindTo(program: SQLiteProgram) {
            values.forEachIndexed { i, value ->
                when (value) {
                    null -> program.bindNull(i + 1)
                    is Long -> program.bindLong(i + 1, value)
                    is Double -> program.bindDouble(i + 1, value)
                    is String -> program.bindString(i + 1, value)
                    is ByteArray -> program.bindBlob(i + 1, value)
                }
            }
        }
    }

    private class AndroidCursor(private val cursor: Cursor) : SqlCursor {
        override fun next(): QueryResult<Boolean> = QueryResult.Value(cursor.moveToNext())
        override fun getString(index: Int): String? = if (cursor.isNull(index)) null else cursor.getString(index)
        override fun getLong(index: Int): Long? = if (cursor.isNull(index)) null else cursor.getLong(index)
        override fun getBytes(index: Int): ByteArray? = if (cursor.isNull(index)) null else cursor.getBlob(index)
        override fun getDouble(index: Int): Double? = if (cursor.isNull(index)) null else cursor.getDouble(index)
        override fun getBoolean(index: Int): Boolean? = if (cursor.isNull(index)) null else cursor.getLong(index) == 1L
    }
}
