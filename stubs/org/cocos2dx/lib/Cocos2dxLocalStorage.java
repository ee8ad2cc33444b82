/*
 * Stand-in for the Cocos2d-x engine's localStorage (org.cocos2dx.lib): the key/value store that the
 * game's JS and Java share, an SQLite database (jsb.sqlite) with one table of key and value.
 */
package org.cocos2dx.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Cocos2dxLocalStorage {
    private static Context context;
    private static SQLiteDatabase database;
    private static String table = "data";

    public static void setContext(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /**
     * Returns false until setContext has been called; the engine's init takes its context from the
     * Cocos2dxActivity instead.
     */
    public static boolean init(String dbName, String tableName) {
        if (context == null) {
            return false;
        }
        if (database == null || !database.isOpen()) {
            database = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        }
        table = tableName;
        database.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (key TEXT PRIMARY KEY, value TEXT)");
        return true;
    }

    public static void setItem(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static String getItem(String key) {
        try (Cursor cursor = database.rawQuery("SELECT value FROM " + table + " WHERE key = ?", new String[]{key})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
