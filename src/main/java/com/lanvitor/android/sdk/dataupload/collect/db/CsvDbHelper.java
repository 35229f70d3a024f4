/*
 * Opens the SQLite database csv.db at version 1 and creates its one table, CsvTable, which holds
 * one row per collected record: a code, an add time, and paired field and value text.
 */
package com.lanvitor.android.sdk.dataupload.collect.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CsvDbHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "csv.db";
    public static final int DATABASE_VERSION = 1;

    public CsvDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE CsvTable (" +
                "_id INTEGER PRIMARY KEY," +
                "code TEXT," +
                "addTime TEXT," +
                "csvFields TEXT," +
                "csvValues TEXT " +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change throws away every stored row, because the table is dropped and then
        // rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS CsvTable");
        onCreate(db);
    }
}
