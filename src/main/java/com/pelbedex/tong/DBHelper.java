package com.pelbedex.tong;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * The app's database: line_collection holds the stored (favourite) lines.
 */
public class DBHelper extends SQLiteOpenHelper {
    public DBHelper(Context context) {
        super(context, "tong.db", null, 1);
    }

    /**
     * Creates the database with its table when it is absent.
     */
    public void createDataBase() throws IOException {
        getWritableDatabase().close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE line_collection(id INTEGER PRIMARY KEY AUTOINCREMENT, line_name TEXT, line_time TEXT, line_id TEXT, direction_id TEXT, start_end TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
