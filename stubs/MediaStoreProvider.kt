// Stand-in for the platform's MediaStore provider, which Robolectric lacks. Tests register it for
// the "media" authority; it serves the Downloads collection with only what ClipStorage calls:
// rows in an in-memory SQLite table, file contents in real files under the app's files folder.
package com.callenia.ime

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Downloads
import java.io.File

class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private lateinit var dir: File

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE downloads (${Downloads._ID} INTEGER PRIMARY KEY, ${Downloads.DISPLAY_NAME} TEXT, " +
                "${Downloads.MIME_TYPE} TEXT, ${Downloads.RELATIVE_PATH} TEXT, ${Downloads.IS_PENDING} INTEGER)"
        )
        dir = File(context!!.filesDir, "downloads").apply { mkdirs() }
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert("downloads", null, values))

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?,
    ): Cursor = db.query("downloads", projection, selection, selectionArgs, null, null, sortOrder)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        db.update("downloads", values, "${Downloads._ID}=?", arrayOf(ContentUris.parseId(uri).toString()))

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, ContentUris.parseId(uri).toString()), ParcelFileDescriptor.parseMode(mode))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun getType(uri: Uri): String? = null
}
