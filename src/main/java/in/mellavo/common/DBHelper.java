/*
 * Stores one row of shared game data in a SQLite table, and every write uses the fixed id 31.
 * insertContact inserts that row while the table is empty and updates it afterwards. updateContact
 * only updates, so it changes nothing before a first insert. Raising the database version makes
 * onUpgrade drop and recreate the table, losing the stored row.
 */
package in.mellavo.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class DBHelper extends SQLiteOpenHelper {
    public static final String CONTACTS_COLUMN_ALL_GAMES_DATA = "allGamesData";
    public static final String CONTACTS_COLUMN_DAILY_QUEST_DATA = "dqData";
    public static final String CONTACTS_COLUMN_ID = "id";
    public static final String CONTACTS_COLUMN_LAST_UPDATE = "lastUpdate";
    public static final String CONTACTS_TABLE_NAME = "sharedData";
    public static final String DATABASE_NAME = "PSShareData.db";
    private HashMap hashMap;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    public Integer deleteContact(Integer id) {
        // Returns the number of rows removed, 0 when no row has that id.
        return Integer.valueOf(getWritableDatabase().delete(CONTACTS_TABLE_NAME, "id = ? ", new String[]{Integer.toString(id.intValue())}));
    }

    public Cursor getData(int id) {
        // The id is an int, so the concatenated query stays numeric; the caller owns and must
        // close the returned cursor.
        return getReadableDatabase().rawQuery("select * from sharedData where id=" + Integer.toString(id), null);
    }

    public boolean insertContact(String allGameData, String dqData, long lastUpdate) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", Integer.valueOf(31));
        contentValues.put("allGamesData", allGameData);
        contentValues.put("dqData", dqData);
        contentValues.put("lastUpdate", Long.valueOf(lastUpdate));
        // The count covers all rows, so if any row exists the call updates id 31 even when the
        // existing row has a different id, and then nothing is written.
        if (numberOfRows() == 0) {
            db.insert(CONTACTS_TABLE_NAME, null, contentValues);
        } else {
            db.update(CONTACTS_TABLE_NAME, contentValues, "id = ? ", new String[]{Integer.toString(31)});
        }
        // Returns true whatever the insert or update reported.
        return true;
    }

    public int numberOfRows() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), CONTACTS_TABLE_NAME);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table sharedData (id int, allGamesData text,dqData text,lastUpdate int8)");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS sharedData");
        onCreate(db);
    }

    public boolean updateContact(String allGameData, String dqData, long lastUpdate) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", Integer.valueOf(31));
        contentValues.put("allGamesData", allGameData);
        contentValues.put("dqData", dqData);
        contentValues.put("lastUpdate", Long.valueOf(lastUpdate));
        db.update(CONTACTS_TABLE_NAME, contentValues, "id = ? ", new String[]{Integer.toString(31)});
        return true;
    }
}
