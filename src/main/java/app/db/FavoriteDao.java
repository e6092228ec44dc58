/*
 * Stores and reads favorite radio channels in the SQLite table FavoriteChannel, where the
 * LST_Update time stamp also serves as the list order, since every ordered read sorts it newest
 * first. Methods taking a Context open their own database through ChannelDatabaseHelper and close
 * it in finally. Methods taking an SQLiteDatabase and ContentValues leave opening, closing and any
 * transaction to the caller, and clear and refill the caller's ContentValues. Failures are caught,
 * so callers get -1, null, 0 or a partial list rather than an exception.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;

import app.sync.ChannelDatabaseHelper;
import tw.com.privaza.taiwanradio.controller.FavoriteChannel;
import tw.com.privaza.taiwanradio.controller.RadioChannel;

public class FavoriteDao
{
	public static SQLiteDatabase openReadableDatabase(Context context)
	{
		// A new helper is built on each call, so each open returns a separate handle that its
		// caller must close.
		ChannelDatabaseHelper helper = new ChannelDatabaseHelper(context);
		return helper.getReadableDatabase();
	}

	public static SQLiteDatabase openWritableDatabase(Context context)
	{
		ChannelDatabaseHelper helper = new ChannelDatabaseHelper(context);
		return helper.getWritableDatabase();
	}

	public static long addChannel(Context context, FavoriteChannel channel)
	{
		// Holds the new row id from insert, or -1 when the insert or anything before it fails.
		long result = -1;
		SQLiteDatabase db = null;
		try
		{
			db = openWritableDatabase(context);
			db.beginTransaction();
			ContentValues values = new ContentValues();

			values.put("CountryCode", channel.getCountryCode());
			values.put("CategoryName", channel.getCategoryName());
			values.put("ChannelID", channel.getChannelID());
			values.put("ChannelName", channel.getChannelName());
			values.put("ChannelMMS", channel.getChannelMMS());
			values.put("ChannelType", channel.getChannelType());
			Calendar gc = Calendar.getInstance();
			// %tF gives yyyy-MM-dd, %tT gives HH:mm:ss and %tL gives three-digit milliseconds.
			// Being fixed width and zero-padded, the text sorts the same way as the time, which
			// the ORDER BY LST_Update queries rely on.
			String timeStr = String.format("%tF %<tT.%<tL", gc);
			values.put("LST_Update", timeStr);

			// Returns -1 if SQLite rejects the row; the transaction is still marked successful, so
			// nothing is rolled back beyond the failed insert.
			result = db.insert("FavoriteChannel", "", values);
			db.setTransactionSuccessful();
		}
		catch(Exception ex)
		{
			result = -1;
		}
		finally
		{
			if(db != null)
			{
				// If setTransactionSuccessful was never reached, endTransaction rolls the insert
				// back before the handle is closed.
				db.endTransaction();
				db.close();
			}
		}
		return result;
	}

	/**
	 * Same insert as addChannel, into the same FavoriteChannel table, but copying the fields from
	 * a RadioChannel.
	 */
	public static long addRadioChannel(Context context, RadioChannel channel)
	{
		long result = -1;
		SQLiteDatabase db = null;
		try
		{
			db = openWritableDatabase(context);
			db.beginTransaction();
			ContentValues values = new ContentValues();

			values.put("CountryCode", channel.getCountryCode());
			values.put("CategoryName", channel.getCategoryName());
			values.put("ChannelID", channel.getChannelID());
			values.put("ChannelName", channel.getChannelName());
			values.put("ChannelMMS", channel.getChannelMMS());
			values.put("ChannelType", channel.getChannelType());
			Calendar gc = Calendar.getInstance();
			String timeStr = String.format("%tF %<tT.%<tL", gc);
			values.put("LST_Update", timeStr);

			result = db.insert("FavoriteChannel", "", values);
			db.setTransactionSuccessful();
		}
		catch(Exception ex)
		{
			result = -1;
		}
		finally
		{
			if(db != null)
			{
				db.endTransaction();
				db.close();
			}
		}
		return result;
	}

	/**
	 * Matches on ChannelID and leaves both ChannelID and LST_Update untouched, so the channel
	 * keeps its place in the list. Returns the count of rows changed: 0 when the id is absent, -1
	 * on an exception.
	 */
	public static long updateChannel(SQLiteDatabase db, ContentValues values, FavoriteChannel channel)
	{
		long result = -1;
		try
		{
			values.clear();

			values.put("CountryCode", channel.getCountryCode());
			values.put("CategoryName", channel.getCategoryName());
			values.put("ChannelName", channel.getChannelName());
			values.put("ChannelMMS", channel.getChannelMMS());
			values.put("ChannelType", channel.getChannelType());

			String where = "ChannelID=?";
			String[] whereArgs = new String[]{channel.getChannelID()};
			result = db.update("FavoriteChannel", values, where, whereArgs);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			result = -1;
		}
		return result;
	}

	/**
	 * Unlike addChannel, it runs in no transaction of its own and reports no result, so the caller
	 * cannot tell whether the row was added.
	 */
	public static void insertChannel(SQLiteDatabase db, ContentValues values, FavoriteChannel channel)
	{
		try
		{
			values.clear();
			values.put("CountryCode", channel.getCountryCode());
			values.put("CategoryName", channel.getCategoryName());
			values.put("ChannelID", channel.getChannelID());
			values.put("ChannelName", channel.getChannelName());
			values.put("ChannelMMS", channel.getChannelMMS());
			values.put("ChannelType", channel.getChannelType());

			Calendar gc = Calendar.getInstance();
			String timeStr = String.format("%tF %<tT.%<tL", gc);
			values.put("LST_Update", timeStr);

			String nullHack = "";
			db.insert("FavoriteChannel", nullHack, values);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Sets only LST_Update to now, which moves that channel to the front of every newest-first
	 * read. Returns the number of rows updated, or -1 on failure.
	 */
	public static long touchChannel(SQLiteDatabase db, String id)
	{
		try
		{
			ContentValues values = new ContentValues();
			Calendar gc = Calendar.getInstance();
			String timeStr = String.format("%tF %<tT.%<tL", gc);
			values.put("LST_Update", timeStr);
			String where = "ChannelID=?";
			String[] whereArgs = new String[]{id};
			return db.update("FavoriteChannel", values, where, whereArgs);
		}
		catch(Exception ex)
		{
			return -1;
		}
	}

	/**
	 * Keeps the order of the list as the order the favorites are read in, newest LST_Update first:
	 * the rows are touched from the last up, a millisecond apart, as the stamp keeps milliseconds.
	 */
	public static void saveOrder(Context context, ArrayList<FavoriteChannel> channels)
	{
		SQLiteDatabase db = null;
		try
		{
			db = openWritableDatabase(context);
			// Walking from the end means the first list item is touched last and gets the newest
			// stamp. For [A, B, C], C, then B, then A are stamped, and reading back gives A, B, C.
			for(int i = channels.size() - 1; i >= 0; i--)
			{
				touchChannel(db, channels.get(i).getChannelID());
				Thread.sleep(1);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(db != null)
				db.close();
		}
	}

	/**
	 * Deletes every row with this ChannelID on the caller's database, which the caller opens and
	 * closes.
	 */
	public static void removeChannelFrom(SQLiteDatabase db, ContentValues values, String id)
	{
		try
		{
			values.clear();
			values.put("ChannelID", id);

			String whereClause = "ChannelID=?";
			String[] whereArgs = new String[]{id};
			db.delete("FavoriteChannel", whereClause, whereArgs);

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the number of rows deleted, 0 if none matched, or -1 on failure; the finally block
	 * still closes the database after the early return.
	 */
	public static int removeChannel(String channelId, Context context)
	{
		SQLiteDatabase db = null;
		int result = -1;
		try
		{
			db = openWritableDatabase(context);
			String whereClause = "ChannelID=?";
			result = db.delete("FavoriteChannel", whereClause, new String[]{channelId});
		}
		catch(Exception ex)
		{
			return -1;
		}
		finally
		{
			if(db != null)
				db.close();
		}
		return result;
	}

	public static ArrayList<FavoriteChannel> getAllChannels(Context context)
	{
		// The row is read back by position, so the order of this array must match the getString
		// indexes below.
		String[] col =
			{
				"CountryCode",
				"CategoryName",
				"ChannelID",
				"ChannelName",
				"ChannelMMS",
				"ChannelType",
				"LST_Update"
			};

		ArrayList<FavoriteChannel> channels = new ArrayList<FavoriteChannel>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try
		{
			db = openReadableDatabase(context);
			c = db.query("FavoriteChannel", col, null, null, null, null, "LST_Update DESC");

			// An empty table gives an empty list; an exception partway through returns the items
			// read so far.
			while(c.moveToNext())
			{
				FavoriteChannel item = new FavoriteChannel();
				item.setCountryCode(c.getString(0));
				item.setCategoryName(c.getString(1));
				item.setChannelID(c.getString(2));
				item.setChannelName(c.getString(3));
				item.setChannelMMS(c.getString(4));
				item.setChannelType(c.getString(5));
				item.setLST_Update(c.getString(6));
				channels.add(item);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();

			if(db != null)
				db.close();
		}
		return channels;
	}

	/**
	 * Appends to the caller's list without clearing it first, so ids pile up if the same list is
	 * passed twice.
	 */
	public static void getChannelIds(Context context, ArrayList<String> channelIds)
	{
		String sqlSelect = String.format("select ChannelID from %s Order By LST_Update DESC", "FavoriteChannel");
		SQLiteDatabase db = null;
		Cursor c = null;
		try
		{
			db = openReadableDatabase(context);
			c = db.rawQuery(sqlSelect, null);
			while(c.moveToNext())
			{
				String id = c.getString(0);
				channelIds.add(id);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();

			if(db != null)
				db.close();
		}
	}

	public static ArrayList<FavoriteChannel> getChannelsWithoutMms(Context context)
	{
		String[] col =
			{
				"CountryCode",
				"CategoryName",
				"ChannelID",
				"ChannelName",
				"ChannelMMS",
				"ChannelType",
				"LST_Update"
			};

		ArrayList<FavoriteChannel> channels = new ArrayList<FavoriteChannel>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try
		{
			db = openReadableDatabase(context);
			c = db.query("FavoriteChannel", col, null, null, null, null, "LST_Update DESC");

			while(c.moveToNext())
			{
				FavoriteChannel item = new FavoriteChannel();
				item.setCountryCode(c.getString(0));
				item.setCategoryName(c.getString(1));
				item.setChannelID(c.getString(2));
				item.setChannelName(c.getString(3));
				// Reads the same seven columns but skips index 4 and blanks the MMS field on each
				// item.
				item.setChannelMMS("");
				item.setChannelType(c.getString(5));
				item.setLST_Update(c.getString(6));
				channels.add(item);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();

			if(db != null)
				db.close();
		}
		return channels;
	}

	public static FavoriteChannel getChannel(Context context, String channelId)
	{
		String sqlSelect = "select " + "CountryCode,CategoryName,ChannelID,ChannelName,ChannelMMS,ChannelType,LST_Update from " + "FavoriteChannel"
			+ " where ChannelID=?";
		FavoriteChannel channel = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		try
		{
			db = openReadableDatabase(context);
			c = db.rawQuery(sqlSelect, new String[]{channelId});
			// Only the first matching row is used. The result stays null when no row matches or an
			// exception occurs.
			if(c.moveToFirst())
			{
				channel = new FavoriteChannel();
				channel.setCountryCode(c.getString(0));
				channel.setCategoryName(c.getString(1));
				channel.setChannelID(c.getString(2));
				channel.setChannelName(c.getString(3));
				channel.setChannelMMS(c.getString(4));
				channel.setChannelType(c.getString(5));
				channel.setLST_Update(c.getString(6));
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();

			if(db != null)
				db.close();
		}
		return channel;
	}

	public static FavoriteChannel getChannelAt(Context context, int pos)
	{
		String sqlSelect = "select " + "CountryCode,CategoryName,ChannelID,ChannelName,ChannelMMS,ChannelType,LST_Update from " + "FavoriteChannel"
			+ " Order by LST_Update desc";

		FavoriteChannel channel = new FavoriteChannel();
		SQLiteDatabase db = null;
		Cursor c = null;
		try
		{
			db = openReadableDatabase(context);
			c = db.rawQuery(sqlSelect, null);
			// A new cursor sits before the first row, at -1, and move is relative, so pos is
			// one-based: pos 1 lands on row 0, and pos 0 or a pos past the row count returns null.
			// This is one more than the zero-based index returned by indexOfChannel.
			if(!c.move(pos))
				return null;
			channel.setCountryCode(c.getString(0));
			channel.setCategoryName(c.getString(1));
			channel.setChannelID(c.getString(2));
			channel.setChannelName(c.getString(3));
			channel.setChannelMMS(c.getString(4));
			channel.setChannelType(c.getString(5));
			channel.setLST_Update(c.getString(6));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();

			if(db != null)
				db.close();
		}
		return channel;
	}

	public static int countChannels(Context context)
	{
		String sqlSelect = "select count(*) from FavoriteChannel";

		SQLiteDatabase db = null;
		Cursor c = null;
		int result = 0;
		try
		{
			db = openReadableDatabase(context);
			c = db.rawQuery(sqlSelect, null);
			// count(*) always yields exactly one row, so moveToFirst cannot miss here; the result
			// stays 0 only if an exception is thrown.
			c.moveToFirst();
			result = c.getInt(0);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();

			if(db != null)
				db.close();
		}
		return result;
	}

	// Position of the channel in LST_Update order; the row count when it is not found.
	public static int indexOfChannel(Context context, String id)
	{
		String sqlSelect = "select ChannelID from " + "FavoriteChannel" + " Order By LST_Update DESC";
		SQLiteDatabase db = null;
		Cursor c = null;
		int result = 0;
		try
		{
			db = openReadableDatabase(context);
			c = db.rawQuery(sqlSelect, null);
			// Counts from zero in newest-first order. For stored ids A, B, C, the id B gives 1 and
			// an unknown id gives 3; an exception returns the count reached so far.
			while(c.moveToNext())
			{
				String itemId = c.getString(0);
				if(itemId.equals(id))
					return result;
				result++;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();

			if(db != null)
				db.close();
		}
		return result;
	}
}
