/*
 * Keeps one row of cross-game share data, with id 31, in the SQLite table sharedData. An upgrade
 * drops and recreates the table, losing stored data. A downgrade keeps the data and only creates
 * the table if it is missing. insertContact behaves as an upsert, while updateContact only
 * updates. getData returns a raw cursor that the caller owns and should close.
 */
package in.mellavo.pspn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * SQLite helper for the PSShareData DB holding cross-game share data in a
 * single sharedData row with id=31.
 */
public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME          = "PSShareData.db";
    public static final String CONTACTS_TABLE_NAME    = "sharedData";
    public static final String CONTACTS_COLUMN_ID     = "id";
    public static final String CONTACTS_COLUMN_ALL_GAMES_DATA = "allGamesData";
    public static final String CONTACTS_COLUMN_LAST_UPDATE   = "lastUpdate";
    public static final String CONTACTS_CROSS_GAME_PROGRESS   = "crossGameProgress";

    private HashMap valueMap;

    /**
     * @param context  Used to open or create the database.
     */
    public DBHelper(Context context) {
        // The version is 2. A higher stored version sends the helper to onDowngrade, and a lower
        // one sends it to onUpgrade, which wipes the table.
        super(context, DATABASE_NAME , null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no key constraint, so only the insert-or-update logic in insertContact
        // keeps it to one row. This schema must match ensureSharedDataTableExists.
        db.execSQL(
                "create table sharedData " +
                        "(id int, allGamesData text, lastUpdate int8, crossGameProgress text)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop and recreate the sharedData table.
        db.execSQL("DROP TABLE IF EXISTS sharedData");
        onCreate(db);
    }

    /**
     * Overridden because SQLiteOpenHelper's default onDowngrade throws, which would stop the
     * database from opening.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Keep the existing data; only make sure the table exists.
        ensureSharedDataTableExists(db);
    }

    /**
     * With "if not exists" this is a no-op when the table is already there.
     */
    private void ensureSharedDataTableExists(SQLiteDatabase db) {
        db.execSQL(
                "create table if not exists sharedData " +
                        "(id int, allGamesData text, lastUpdate int8, crossGameProgress text)"
        );
    }

    public boolean insertContact  (String allGamesData, long lastUpdateTime, String crossGameProgress)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(CONTACTS_COLUMN_ID, 31);
        contentValues.put(CONTACTS_COLUMN_ALL_GAMES_DATA, allGamesData);
        contentValues.put(CONTACTS_COLUMN_LAST_UPDATE, lastUpdateTime);
        contentValues.put(CONTACTS_CROSS_GAME_PROGRESS, crossGameProgress);
        // The whole table is counted, not just id 31. It inserts only when the table has no rows
        // at all; otherwise it updates the row whose id is 31.
        int numRows = numberOfRows();
        if (numRows == 0){
            db.insert(CONTACTS_TABLE_NAME, null, contentValues);
        }
        else{
            db.update(CONTACTS_TABLE_NAME, contentValues, CONTACTS_COLUMN_ID +" = ? ", new String[] {Integer.toString(31)});
        }
        // Both branches return true; the row id from insert and the row count from update are not
        // passed on.
        return true;
    }

    public Cursor getData(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The int id is formatted straight into the SQL, so getData(31) runs "select * from
        // sharedData where id=31".
        Cursor res =  db.rawQuery( "select * from "+ CONTACTS_TABLE_NAME+ " where id="+Integer.toString(id)+"", null );
        return res;
    }

    public int numberOfRows(){
        SQLiteDatabase db = this.getReadableDatabase();
        // queryNumEntries returns a long, which is narrowed to int here.
        int numRows = (int) DatabaseUtils.queryNumEntries(db, CONTACTS_TABLE_NAME);
        return numRows;
    }

    public boolean updateContact (String allGamesData, long lastUpdateTime, String crossGameProgress) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(CONTACTS_COLUMN_ID, 31);
        contentValues.put(CONTACTS_COLUMN_ALL_GAMES_DATA, allGamesData);
        contentValues.put(CONTACTS_COLUMN_LAST_UPDATE, lastUpdateTime);
        contentValues.put(CONTACTS_CROSS_GAME_PROGRESS, crossGameProgress);
        // There is no insert fallback, so on an empty table this changes nothing, unlike
        // insertContact.
        db.update(CONTACTS_TABLE_NAME, contentValues, CONTACTS_COLUMN_ID +" = ? ", new String[] {Integer.toString(31)});
        return true;
    }

    public Integer deleteContact (Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the number of rows deleted, for example 1 when a row with that id existed and 0
        // otherwise.
        return db.delete(CONTACTS_TABLE_NAME,
                CONTACTS_COLUMN_ID + " = ? ",
                new String[] { Integer.toString(id) });
    }
}
