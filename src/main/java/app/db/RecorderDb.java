/*
 * Stores channel names for recorded channels in the Recorder table of the app-private RECDB.db3
 * database, and resolves a display name for a channel ID. Each method opens the database, creates
 * the table if needed, and closes the cursor and database in finally, so callers hold no handle.
 * getChannelName tries the table first, then ChannelRepository, then FavoriteDao, and finally
 * returns the ID itself.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.data.ChannelRepository;
import tw.com.privaza.taiwanradio.controller.BaseChannel;

public class RecorderDb {
    /**
     * Returns true when the row exists afterwards, whether newly inserted or already there; an
     * existing row keeps its old name. Returns false on SQLException.
     */
    public static boolean saveRecorder(Context context, String channelId, String channelName) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = context.openOrCreateDatabase("RECDB.db3", Context.MODE_PRIVATE, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS Recorder(ChannelID nvarchar(30) unique,"
                    + "ChannelName nvarchar(255));");
            // The check comes first so that saving the same ID again does not hit the unique
            // constraint.
            cursor = db.rawQuery("select ChannelID from Recorder Where ChannelID=?", new String[]{channelId});
            if (!cursor.moveToNext()) {
                db.execSQL("insert into Recorder values(?,?)", new String[]{channelId, channelName});
            }
            return true;
        } catch (SQLException e) {
            // failure is reported through the false return value
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        // Reached only after a caught SQLException, since the try block returns true.
        return false;
    }

    public static String getChannelName(Context context, String channelId) {
        // Starts as the ID, so the ID is the result when no source supplies a name.
        String channelName = channelId;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("RECDB.db3", Context.MODE_PRIVATE, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS Recorder(ChannelID nvarchar(30) unique,"
                    + "ChannelName nvarchar(255));");
            cursor = db.rawQuery("Select ChannelName from Recorder where ChannelId=?", new String[]{channelId});
            if (cursor.moveToFirst()) {
                String name = cursor.getString(0);
                // Keeps the text before the first '-'. For example, "News-FM" gives "News", and a
                // name with no '-' comes back whole.
                channelName = name.split("-")[0];
                return channelName;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        try {
            // Reached when the table has no row for the ID or the query failed.
            BaseChannel channel = ChannelRepository.getRadioChannel(context, channelId);
            if (channel != null) {
                return channel.getChannelName().split("-")[0];
            }
            channel = FavoriteDao.getChannel(context, channelId);
            if (channel != null) {
                return channel.getChannelName().split("-")[0];
            }
        } catch (Exception ignored) {
            // Any lookup failure here falls through to returning the ID.
            ignored.printStackTrace();
        }
        return channelName;
    }
}
