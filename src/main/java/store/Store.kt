/*
 * Opens the events SQLite database at SCHEMA_VERSION; creating it makes one table of an integer
 * primary key and a blob payload.
 */
package store

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class EventStore

class EventDatabaseHelper(schemaVersion: Int, context: Context, name: String) :
    SQLiteOpenHelper(context, name, null, schemaVersion) {

    /**
     * SQLiteOpenHelper calls this only when the database is first created.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, payload BLOB)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        const val SCHEMA_VERSION = 1
    }
}
