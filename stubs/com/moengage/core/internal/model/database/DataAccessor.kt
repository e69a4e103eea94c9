// Stand-in for the host SDK's storage of an instance: its SharedPreferences and its SQLite
// database, with the DEVICE_TRIGGERS table that this module keeps its campaigns in.
package com.moengage.core.internal.model.database

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.moengage.core.internal.storage.database.contract.DDL_DEVICE_TRIGGERS

class DataAccessor(val preference: Preference, val dbAdapter: DbAdapter) {
    constructor(context: Context, storageName: String) : this(
        Preference(context.getSharedPreferences(storageName, Context.MODE_PRIVATE)),
        DbAdapter(context, storageName)
    )
}

class Preference(private val sharedPreferences: SharedPreferences) {
    fun putLong(key: String, value: Long) = sharedPreferences.edit().putLong(key, value).apply()

    fun getLong(key: String, defaultValue: Long): Long = sharedPreferences.getLong(key, defaultValue)

    fun removeKey(key: String) = sharedPreferences.edit().remove(key).apply()
}

class WhereClause(val columnQuery: String, val whereArgs: Array<String>)

class QueryParams(
    val columns: Array<String>,
    val whereClause: WhereClause?,
    val sortOrder: String? = null
)

class DbAdapter(context: Context, storageName: String) {
    private val helper = object : SQLiteOpenHelper(context, "$storageName.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) = db.execSQL(DDL_DEVICE_TRIGGERS)

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    fun query(table: String, queryParams: QueryParams): Cursor? = helper.writableDatabase.query(
        table,
        queryParams.columns,
        queryParams.whereClause?.columnQuery,
        queryParams.whereClause?.whereArgs,
        null,
        null,
        queryParams.sortOrder
    )

    fun insert(tableName: String, contentValues: ContentValues): Long =
        helper.writableDatabase.insert(tableName, null, contentValues)

    fun bulkInsert(tableName: String, contentValues: List<ContentValues>) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            contentValues.forEach { db.insert(tableName, null, it) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun update(table: String, contentValues: ContentValues, whereClause: WhereClause?): Int =
        helper.writableDatabase.update(table, contentValues, whereClause?.columnQuery, whereClause?.whereArgs)

    fun delete(table: String, whereClause: WhereClause?): Int =
        helper.writableDatabase.delete(table, whereClause?.columnQuery, whereClause?.whereArgs)
}
