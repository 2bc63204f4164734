/*
 * Extensions on the TinyDatabase class reference that return the shared Schema and build a
 * database over a given driver.
 */
@file:JvmName("TinyDatabaseImplKt")

package app.pelnotix.core.db.core

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.pelnotix.core.db.TinyDatabase
import kotlin.reflect.KClass

val KClass<TinyDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = TinyDatabaseImpl.Schema

internal fun KClass<TinyDatabase>.newInstance(driver: SqlDriver): TinyDatabase =
    TinyDatabaseImpl(driver)
