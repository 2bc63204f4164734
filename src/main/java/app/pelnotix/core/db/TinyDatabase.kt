/*
 * Defines the database entry point: a Transacter that exposes tinyQueries, whose companion
 * supplies the schema and builds an instance from a SqlDriver through the core helpers.
 */
package app.pelnotix.core.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.pelnotix.core.db.core.newInstance
import app.pelnotix.core.db.core.schema

interface TinyDatabase : Transacter {
    val tinyQueries: TinyQueries

    companion object {
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = TinyDatabase::class.schema

        /**
         * Lets callers write TinyDatabase(driver), which passes the driver to newInstance.
         */
        operator fun invoke(driver: SqlDriver): TinyDatabase = TinyDatabase::class.newInstance(driver)

        /**
         * Returns a hard-coded list of eighteen table names in alphabetical order, which is not
         * derived from Schema.
         */
        fun allTableNames(): List<String> = listOf("alias", "daily_usage", "doc_rev", "entry", "event", "inbox_item", "item", "journal", "lock_row", "outbox", "rejection", "screenshot", "search_index", "sync_state", "thread", "thread_line", "trace", "voice_note")
    }
}
