/*
 * Opens one shared SQLite database file that holds a calendar table and a table of manually
 * entered rows, and offers insert, query-all and delete-all on the manual table. getInstance
 * builds the single object on first use. Its constructor opens the writable database at once, so
 * the helper's onCreate or onUpgrade has run before any other method is reached. Writes use the
 * kept writable handle, while queries ask the helper for a readable one.
 */
package de.solraria.calendar.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ManualEntryDatabase {
    private static final String DB_NAME = "calendar_data.db";
    private static final int DB_VERSION = 2;
    private static final String TABLE_MANUAL_ENTRY = "ManualEntryTable";

    /**
     * Created lazily by the first getInstance call and then reused, so the context passed to any
     * later call is ignored.
     */
    private static ManualEntryDatabase manualDbInstance;
    private ManualEntryDbHelper dbHelper;
    private SQLiteDatabase database;

    private ManualEntryDatabase(final Context context) {
        dbHelper = new ManualEntryDbHelper(context, DB_NAME, null, DB_VERSION);
        database = dbHelper.getWritableDatabase();
    }

    public static ManualEntryDatabase getInstance(final Context context) {
        if (null == manualDbInstance) {
            manualDbInstance = new ManualEntryDatabase(context);
        }
        return manualDbInstance;
    }

    /**
     * Inserts or replaces a manual entry row in the db.
     *
     * @param values column values of the manual entry
     * @return id
     */
    public long insertManualEntry(final ContentValues values) {
        // replaceOrThrow first removes any row that conflicts on the primary key id, then inserts
        // and returns the new row id. On failure it throws SQLException instead of returning -1.
        return database.replaceOrThrow(TABLE_MANUAL_ENTRY, null, values);
    }

    /**
     * Queries all manual entries
     *
     * @return cursor over all manual entry rows
     */
    public Cursor queryManualEntries() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The caller owns the returned cursor and must close it. Its columns are all those of the
        // manual table, in declaration order.
        return db.rawQuery("select * from " + TABLE_MANUAL_ENTRY, null);
    }

    /**
     * Deletes all the manual entry records
     */
    public long deleteManualEntries() {
        // With an empty where clause and no arguments, the delete covers every row of the manual
        // table.
        return database.delete(TABLE_MANUAL_ENTRY, "", new String[0]);
    }

    private static class ManualEntryDbHelper extends SQLiteOpenHelper {

        public ManualEntryDbHelper(final Context context, final String name,
                                   final SQLiteDatabase.CursorFactory factory, final int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // onCreate runs only when the database file does not exist yet, so a fresh install at
            // version 2 gets both tables here.
            db.execSQL("create table IF NOT EXISTS CalendarTable " +
                    "(id INTEGER primary key AUTOINCREMENT NOT NULL, " +
                    "token TEXT, " +
                    "calendarData TEXT, " +
                    "dtcoDateTime TEXT, " +
                    "dueDate TEXT, " +
                    "successDate TEXT);");
            // create manual entry table
            db.execSQL("create table " + TABLE_MANUAL_ENTRY + " (id INTEGER primary key AUTOINCREMENT NOT NULL, " +
                    "activity_type TEXT, " +
                    "start_time TEXT, " +
                    "end_time TEXT, " +
                    "card_number TEXT, " +
                    "start_country TEXT, " +
                    "end_country TEXT, " +
                    "work_period_entry_type TEXT, " +
                    "region TEXT " +
                    ");");

        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                              final int newVersion) {
            //Remove the CalendarTable if it already exists
            db.execSQL("DROP TABLE IF EXISTS CalendarTable");
            // Only an upgrade whose target is version 2 creates the manual table. The create has
            // no IF NOT EXISTS, so it throws if the old database already has that table.
            if (newVersion == 2) {
                db.execSQL("create table " + TABLE_MANUAL_ENTRY + " (id INTEGER primary key AUTOINCREMENT NOT NULL, " +
                        "activity_type TEXT, " +
                        "start_time TEXT, " +
                        "end_time TEXT, " +
                        "card_number TEXT, " +
                        "start_country TEXT, " +
                        "end_country TEXT, " +
                        "work_period_entry_type TEXT, " +
                        "region TEXT " +
                        ");");
            }
        }
    }
}
