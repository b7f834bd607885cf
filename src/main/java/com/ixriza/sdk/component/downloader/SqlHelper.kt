/*
 * Creates the SQLite table that keeps one row per download segment, with an autoincrement id and
 * one column for each DownloadInfo field. The database name and version come from the caller.
 */
package com.ixriza.sdk.component.downloader

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SqlHelper(context: Context, dbName:String, version: Int) : SQLiteOpenHelper(context, dbName, null, version) {
    companion object {
        val TABLE_NAME = "downloadinfo"
        val COLUMN_FILE_KEY = "fileKey"
        val COLUMN_TOTALSIZE = "totalSize"
        val COLUMN_DOWNLOADED = "downloaded"
        val COLUMN_STARTPOS = "startPos"
        val COLUMN_ENDPOS = "endPos"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Every data column is declared varchar, so SQLite gives it text affinity and stores the
        // Long values as text; "if not exists" makes a repeated create harmless.
        val sql = "create table if not exists $TABLE_NAME\n" +
                "(id integer primary key autoincrement not null,\n" +
                "$COLUMN_FILE_KEY varchar,\n" +
                "$COLUMN_TOTALSIZE varchar,\n" +
                "$COLUMN_DOWNLOADED varchar,\n" +
                "$COLUMN_STARTPOS varchar,\n" +
                "$COLUMN_ENDPOS varchar)"
        db.execSQL(sql)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }
}
