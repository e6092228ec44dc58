/*
 * Keeps a set of channel IDs in the single-column ChannelProgram table of the app-private
 * radioChannel.db3 database. openChannelDb makes sure the table exists and returns an open handle
 * that the caller must close. loadChannelIds reads every ID into a set and closes everything
 * itself. insertChannelId, hasChannelId and deleteChannelId work on a handle that the caller
 * supplies.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;

public class ChannelProgramDb {
    /**
     * Adds each stored ID to the given set without clearing it first. On any failure it logs and
     * keeps whatever was already added.
     */
    public static void loadChannelIds(Context context, HashSet<String> programChannelIds) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = openChannelDb(context);
            cursor = database.rawQuery("select * from ChannelProgram", null);
            while (cursor.moveToNext()) {
                // Column 0 is ChannelID, the table's only column.
                programChannelIds.add(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    public static SQLiteDatabase openChannelDb(Context context) {
        SQLiteDatabase database = null;
        try {
            database = context.openOrCreateDatabase("radioChannel.db3", Context.MODE_PRIVATE, null);
            // "if not exists" makes repeated calls harmless once the table is there.
            database.execSQL("create table if not exists "
                    + "ChannelProgram" + "("
                    + "ChannelID nvarchar(30) primary key)");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null && database.isOpen()) {
                database.close();
            }
        }
        // the table is created on a temporary handle; callers get a fresh one
        return context.openOrCreateDatabase("radioChannel.db3", Context.MODE_PRIVATE, null);
    }

    public static void insertChannelId(SQLiteDatabase database, String id) {
        try {
            ContentValues values = new ContentValues();
            values.put("ChannelID", id);
            // insert returns -1 instead of throwing on a constraint failure. An ID already present
            // as primary key is therefore silently not added.
            database.insert("ChannelProgram", "", values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean hasChannelId(SQLiteDatabase database, String id) {
        // Selecting the constant 1 only tests whether a row exists: moveToFirst is true when at
        // least one row matched. The cursor is closed even if that call throws.
        Cursor cursor = database.rawQuery("select 1 from ChannelProgram where ChannelID=?", new String[]{id});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public static void deleteChannelId(SQLiteDatabase database, String id) {
        // Deleting an ID that is not stored affects zero rows and raises no error.
        database.delete("ChannelProgram", "ChannelID=?", new String[]{id});
    }
}
