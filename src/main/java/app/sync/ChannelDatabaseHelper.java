package app.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/*
**    DESCRIPTION:
**    This is the SQLiteOpenHelper class for the relevant database creation
**    and updating.
**
**    INTERFACE:
**    onCreate(SQLiteDatabase)                   - Creates the database.
**    onUpgrade(SQLiteDatabase, int, int)        - Upgrades the database to a
**                                                 newer version.
**
**    CONSTANTS:
**    DATABASE_NAME - The name of the database file.
**    DATABASE_VERSION_STABLE - The version of the current database layout.
 */

public class ChannelDatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLite file name passed to SQLiteOpenHelper; changing it makes the app open a new empty
     * database instead of the existing one.
     */
    private static final String DATABASE_NAME = "radioChannel.db3";
    public static final int INITIAL_VERSION = 0;
    /**
     * Schema version handed to SQLiteOpenHelper; raising it runs onUpgrade on existing installs,
     * so every raise needs a matching step there.
     */
    private static final int DATABASE_VERSION_STABLE = 6;

    public ChannelDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION_STABLE);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Radio Channel Table
        sqLiteDatabase.execSQL("create table RadioChannel" +
                "(_id INTEGER primary key AUTOINCREMENT," +
                "CountryCode nvarchar(10)," +
                "CategoryName nvarchar(60)," +
                "ChannelID nvarchar(30) unique," +
                "ChannelName nvarchar(255)," +
                "ChannelMMS nvarchar(255)," +
                "ChannelType nvarchar(1))");
        // Non-unique index to speed lookups of channels by category.
        sqLiteDatabase.execSQL("create index categoryNameIdx on RadioChannel(CategoryName)");
        sqLiteDatabase.execSQL("create unique index channelIdUIdx on RadioChannel(ChannelID)");

        // add Favorite Channel Table
        sqLiteDatabase.execSQL("create table FavoriteChannel" +
                "(" +
                "CountryCode nvarchar(10)," +
                "CategoryName nvarchar(60)," +
                "ChannelID nvarchar(30) primary key," +
                "ChannelName nvarchar(255)," +
                "ChannelMMS nvarchar(255)," +
                "ChannelType nvarchar(1)," +
                "LST_Update datetime default '2015-04-01 23:56')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        try {
            // Version 4 added LST_Update, so every upgrade from 3 or lower to 4 or higher adds it.
            if ((oldVersion <= DATABASE_VERSION_STABLE - 3)
                    && (newVersion >= DATABASE_VERSION_STABLE - 2)) {
                String stmt = "alter table FavoriteChannel" +
                        " add column LST_Update" +
                        " datetime default '2015-04-01 23:56'";
                // A SQLiteException here, such as the column already existing, is swallowed so the
                // index step below still runs.
                sqLiteDatabase.execSQL(stmt);
            }
        } catch(SQLiteException ee) {
        }
        // Add channelIdUIdx index
        if(oldVersion <= DATABASE_VERSION_STABLE-1) {
            // Runs for every old version up to 5; "if not exists" keeps it harmless when onCreate
            // already made the index.
            sqLiteDatabase.execSQL("create unique index if not exists channelIdUIdx on RadioChannel(ChannelID)");
        }
    }
}
