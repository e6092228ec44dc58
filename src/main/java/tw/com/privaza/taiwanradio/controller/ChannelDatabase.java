package tw.com.privaza.taiwanradio.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.sync.ChannelDatabaseHelper;

/**
 * Writes to the RadioChannel table of radioChannel.db3 for the channel sync. Every method works on
 * the caller's open database, inside the caller's transaction, and never closes it.
 */
public class ChannelDatabase {

    /**
     * Opens radioChannel.db3 for writing; the caller closes it. The ChannelProgram table, which
     * ChannelDatabaseHelper does not create, is made here too, because the sync reads it through
     * the same handle.
     */
    public static SQLiteDatabase open(Context context) {
        SQLiteDatabase db = new ChannelDatabaseHelper(context).getWritableDatabase();
        db.execSQL("create table if not exists ChannelProgram(ChannelID nvarchar(30) primary key)");
        return db;
    }

    public static void clearChannels(SQLiteDatabase db) {
        db.delete("RadioChannel", null, null);
    }

    public static void insertChannel(SQLiteDatabase db, ContentValues values, RadioChannel channel) {
        values.clear();
        putChannel(values, channel);
        values.put("ChannelID", channel.getChannelID());
        db.insert("RadioChannel", null, values);
    }

    /**
     * Returns the number of rows changed, so 0 means the channel is not in the table yet.
     */
    public static int updateChannel(SQLiteDatabase db, ContentValues values, RadioChannel channel) {
        values.clear();
        putChannel(values, channel);
        return db.update("RadioChannel", values, "ChannelID=?", new String[]{channel.getChannelID()});
    }

    public static void deleteChannel(SQLiteDatabase db, RadioChannel channel) {
        db.delete("RadioChannel", "ChannelID=?", new String[]{channel.getChannelID()});
    }

    // The columns other than ChannelID, which is the lookup key of an update
    private static void putChannel(ContentValues values, RadioChannel channel) {
        values.put("CountryCode", channel.getCountryCode());
        values.put("CategoryName", channel.getCategoryName());
        values.put("ChannelName", channel.getChannelName());
        values.put("ChannelMMS", channel.getChannelMMS());
        values.put("ChannelType", channel.getChannelType());
    }
}
