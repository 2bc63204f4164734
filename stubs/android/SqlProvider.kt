// Shared by the Android provider stand-ins (CalendarProviderStub, MediaProviderStub): a ContentProvider
// over an in-memory SQLite database, whose URIs name a table by their path and may end in a row id.
package stubs.android

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

abstract class SqlProvider(private val schema: List<String>) : ContentProvider() {
    protected lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        schema.forEach(db::execSQL)
        return true
    }

    /** The table [uri] names; an unknown URI throws, as Android's providers do. */
    protected abstract fun table(uri: Uri): String

    /** [selection] narrowed to the row id at the end of [uri], if it has one. */
    protected fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection to args
        return listOfNotNull("_id=?", selection?.let { "($it)" }).joinToString(" AND ") to arrayOf(id.toString(), *args.orEmpty())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val (w, a) = where(uri, selection, args)
        return db.query(table(uri), projection, w, a, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), db.insertOrThrow(table(uri), null, values ?: ContentValues()))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val (w, a) = where(uri, selection, args)
        return db.update(table(uri), values, w, a)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val (w, a) = where(uri, selection, args)
        return db.delete(table(uri), w, a)
    }

    override fun getType(uri: Uri): String? = null
}
