/*
 * Persists queued notifications in one SQLite table with one row per notification id. Each user
 * makes a new instance, calls open() to get a writable handle through DatabaseHelper, runs the
 * insert, update, delete or query methods on the shared mDb, and calls close() in a finally block.
 * The query methods return cursors that the caller reads by the Columns indexes and must close.
 * getNextNotification orders rows by time, so its first row is the earliest notification.
 */
package com.meldelix.sdk.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.core.util.Log;

public class NotificationDatabase
{
    private static final String TAG = "NotificationDatabase";
    private final Context mContext;
    private SQLiteOpenHelper mOpenHelper;
    private SQLiteDatabase mDb;

    private final static String NOTIFICATIONS = "notifications";

    /**
     * _id is INTEGER PRIMARY KEY, so it aliases SQLite's rowid and two rows can never share an id;
     * the declared type LONG gets NUMERIC affinity, which still stores millisecond times as
     * integers.
     */
    public static final String CREATE_DATABASE =
        "CREATE TABLE " + NOTIFICATIONS +
        "(" +
        Columns._ID + " INTEGER PRIMARY KEY," +
        Columns.TITLE + " TEXT, " +
        Columns.CONTENT + " TEXT, " +
        Columns.TICKER + " TEXT, " +
        Columns.TIME_MILLIS + " LONG, " +
        Columns.ICON_ID + " INTEGER, " +
        Columns.USER_DATA + " TEXT, " +
        Columns.SEND_KEY + " TEXT" +
        ");";


    /**
     * Each _IDX is the column's position in the projection arrays of the three query methods as
     * well as in the table; reordering a projection without changing these indexes makes getInt or
     * getString read the wrong column.
     */
    public final static class Columns {
        public final static String _ID = "_id";
        public final static int _ID_IDX = 0;
        public final static String TITLE = "title";
        public final static int TITLE_IDX = 1;
        public final static String CONTENT = "content";
        public final static int CONTENT_IDX = 2;
        public final static String TICKER = "ticker";
        public final static int TICKER_IDX = 3;
        public final static String TIME_MILLIS = "time_millis";
        public final static int TIME_MILLIS_IDX = 4;
        public final static String ICON_ID = "icon_id";
        public final static int ICON_ID_IDX = 5;
        public final static String USER_DATA = "user_data";
        public final static int USER_DATA_IDX = 6;
        public final static String SEND_KEY = "send_key";
        public final static int SEND_KEY_IDX = 7;
    }

    public NotificationDatabase(Context context)
    {
        mContext = context;
    }

    /**
     * Each call builds a new helper; getWritableDatabase creates the table on first use or
     * rebuilds it on a version increase, and throws SQLException if the file cannot be opened.
     */
    public NotificationDatabase open() throws SQLException
    {
        mOpenHelper = new DatabaseHelper(mContext);
        mDb = mOpenHelper.getWritableDatabase();
        return this;
    }

    public void close()
    {
        mOpenHelper.close();
    }

    /**
     * _id comes from notifId rather than being generated, so inserting an existing id conflicts,
     * and SQLiteDatabase.insert then returns -1 instead of throwing; NotificationCenter looks the
     * id up first and updates instead.
     */
    public long insertNotification(int notifId, String title, String content, String ticker, long time_millis, int icon_id, String userData, String sendKey)
    {
        return mDb.insert(NOTIFICATIONS, null,
                createContentValues(notifId, title, content, ticker, time_millis, icon_id, userData, sendKey));
    }

    /**
     * The values repeat _id with the same notifId as the where clause, so the key is unchanged;
     * returns the count of rows changed, 0 for an unknown id.
     */
    public int updateNotification(int notifId, String title, String content, String ticker, long time_millis, int icon_id, String userData, String sendKey)
    {
        ContentValues cv = createContentValues(notifId, title, content, ticker, time_millis, icon_id, userData, sendKey);
        return mDb.update(NOTIFICATIONS, cv, Columns._ID + "=" + notifId, null);
    }


    public boolean deleteNotification(long rowId)
    {
        return mDb.delete(NOTIFICATIONS, Columns._ID + "=" + rowId, null) > 0;
    }

    public boolean deleteAllNotifications()
    {
        return mDb.delete(NOTIFICATIONS, null, null) > 0;
    }

    /**
     * The cursor is already on its first row, so it can be read directly once getCount() is at
     * least 1; an unknown id gives an empty cursor.
     */
    public Cursor getNotification(int notifId)
    {
        Cursor c = mDb.query(NOTIFICATIONS, new String[] {
                Columns._ID, Columns.TITLE, Columns.CONTENT, Columns.TICKER,
                Columns.TIME_MILLIS, Columns.ICON_ID, Columns.USER_DATA, Columns.SEND_KEY},
                Columns._ID + "=" + notifId, null,
                null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Ascending TIME_MILLIS puts the earliest row first, e.g. rows due at 5000 and 2000 give the
     * 2000 row first.
     */
    public Cursor getNextNotification()
    {
        Cursor c = mDb.query(NOTIFICATIONS, new String[] {
                Columns._ID, Columns.TITLE, Columns.CONTENT, Columns.TICKER,
                Columns.TIME_MILLIS, Columns.ICON_ID, Columns.USER_DATA, Columns.SEND_KEY},
                null, null,
                null, null, Columns.TIME_MILLIS);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * This cursor is not moved, so callers step through it with moveToNext from before the first
     * row.
     */
    public Cursor getAllNotifications()
    {
        return mDb.query(NOTIFICATIONS, new String[] {
                Columns._ID, Columns.TITLE, Columns.CONTENT, Columns.TICKER,
                Columns.TIME_MILLIS, Columns.ICON_ID, Columns.USER_DATA, Columns.SEND_KEY },
                null, null,
                null, null, Columns._ID);
    }

    public ContentValues createContentValues(int notifId, String title, String content, String ticker, long time_millis, int icon_id, String userData, String sendKey)
    {
        ContentValues values = new ContentValues();
        values.put(Columns._ID, notifId);
        values.put(Columns.TITLE, title);
        values.put(Columns.CONTENT, content);
        values.put(Columns.TICKER, ticker);
        values.put(Columns.TIME_MILLIS, time_millis);
        values.put(Columns.ICON_ID, icon_id);
        values.put(Columns.USER_DATA, userData);
        values.put(Columns.SEND_KEY, sendKey);
        return values;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        private static final String DATABASE_NAME = "notifications.db";
        private static final int DATABASE_VERSION = 3;

        public DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(CREATE_DATABASE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.v(TAG, "Upgrading notifications database from version " //$NON-NLS-1$
                    + oldVersion + " to " + newVersion //$NON-NLS-1$
                    + ", which will destroy all old data"); //$NON-NLS-1$
            // A version increase therefore empties the queue, and scheduleNextNotification finds
            // nothing to arm until notifications are queued again.
            db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATIONS);//$NON-NLS-1$
            onCreate(db);
        }
    }
}
