package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import app.db.AlarmItem;
import app.db.BannerAdListener;
import app.db.ChannelType;
import app.db.FavoriteDao;
import app.db.PlayChannelTask;
import app.settings.AppSettings;
import app.sync.ChannelDatabaseHelper;

import tw.com.privaza.taiwanradio.AlarmSettingActivity;
import tw.com.privaza.taiwanradio.R;
import tw.com.privaza.taiwanradio.controller.FavoriteChannel;
import tw.com.privaza.taiwanradio.controller.NetworkChangeReceiver;
import tw.com.privaza.taiwanradio.controller.RadioChannel;

/**
 * Static helpers shared by the screens, receivers and the service: station lookups and
 * next/previous station, the Alarm table, the music volume, the banner and interstitial ads, and
 * storage permissions.
 */
public class ChannelRepository {

    /** Screen metrics, filled by MainActivity.onCreate. */
    public static DisplayMetrics displayMetrics;
    /** Screen height in pixels, filled by MainActivity.onCreate. */
    public static int screenHeight;

    /** The request every banner load uses, built by setupAds. */
    public static AdRequest adRequest;
    /** The banner last loaded; MainActivity clears it when it is destroyed. */
    public static AdView adView;
    /** The full-screen ad shown after many station changes; BannerAdListener loads the next one. */
    public static InterstitialAd interstitialAd;

    // ---------------------------------------------------------------- ads

    /**
     * Builds the shared ad request once the ads SDK is initialised and loads the first interstitial.
     */
    public static void setupAds(Activity activity) {
        adRequest = new AdRequest.Builder().build();
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(activity.getString(R.string.interstitialUnitId));
        interstitialAd.setAdListener(new BannerAdListener(activity.getApplicationContext()));
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Keeps the banner and loads it with the shared request.
     */
    public static void loadAd(AdView view) {
        adView = view;
        view.loadAd(adRequest);
    }

    /**
     * Loads the next interstitial with the given request.
     */
    public static void loadAd(AdRequest request) {
        interstitialAd.loadAd(request);
    }

    /**
     * Shows the interstitial once it has loaded, else loads it again (offline it never loads);
     * MainActivity asks for it after many station changes.
     */
    public static void showInterstitialAd(Context context) {
        if (interstitialAd == null) return;
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else if (!interstitialAd.isLoading()) {
            loadAd(adRequest);
        }
    }

    // ---------------------------------------------------------------- stations

    /**
     * Adds the category names of the RadioChannel table to the list, in the order the stations
     * were stored.
     */
    public static void loadCategoryNames(Context context, ArrayList<String> names) {
        SQLiteDatabase db = FavoriteDao.openReadableDatabase(context);
        Cursor c = null;
        try {
            c = db.rawQuery("select CategoryName from RadioChannel group by CategoryName order by min(_id)", null);
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
    }

    /**
     * The stations of one category, in the order they were stored. The caller closes the
     * database.
     */
    public static List<RadioChannel> getChannels(SQLiteDatabase db, String category) {
        List<RadioChannel> channels = new ArrayList<>();
        Cursor c = db.rawQuery("select CountryCode,CategoryName,ChannelID,ChannelName,ChannelMMS,ChannelType"
                + " from RadioChannel where CategoryName=? order by _id", new String[]{category});
        try {
            while (c.moveToNext()) {
                channels.add(readChannel(c));
            }
        } finally {
            c.close();
        }
        return channels;
    }

    /**
     * The RadioChannel row with this ChannelID, or null.
     */
    public static RadioChannel getRadioChannel(Context context, String channelId) {
        SQLiteDatabase db = FavoriteDao.openReadableDatabase(context);
        Cursor c = null;
        try {
            c = db.rawQuery("select CountryCode,CategoryName,ChannelID,ChannelName,ChannelMMS,ChannelType"
                    + " from RadioChannel where ChannelID=?", new String[]{channelId});
            if (c.moveToFirst()) {
                return readChannel(c);
            }
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
    }

    /**
     * True when the channel is in the station list (RadioChannel table).
     */
    public static boolean hasRadioChannel(Context context, String channelId) {
        return getRadioChannel(context, channelId) != null;
    }

    private static RadioChannel readChannel(Cursor c) {
        RadioChannel channel = new RadioChannel();
        channel.setCountryCode(c.getString(0));
        channel.setCategoryName(c.getString(1));
        channel.setChannelID(c.getString(2));
        channel.setChannelName(c.getString(3));
        channel.setChannelMMS(c.getString(4));
        channel.setChannelType(c.getString(5));
        return channel;
    }

    /**
     * Plays the next station of the list the current one came from.
     */
    public static void nextChannel(Context context) {
        moveChannel(context, 1);
    }

    /**
     * Plays the previous station of the list the current one came from.
     */
    public static void previousChannel(Context context) {
        moveChannel(context, -1);
    }

    /**
     * Channel kind 1 walks the favorites from the stored channel index; any other kind walks the
     * station list, category by category, from the current station. Both lists wrap around.
     */
    private static void moveChannel(Context context, int step) {
        if (AppSettings.getPreferences(context).getInt("channelKind", 0) == 1) {
            ArrayList<FavoriteChannel> favorites = FavoriteDao.getAllChannels(context);
            if (favorites.size() == 0) {
                return;
            }
            int index = Math.floorMod(AppSettings.getPreferences(context).getInt("channelIndex", 0) + step, favorites.size());
            AppSettings.setChannelIndex(context, index);
            play(new PlayChannelTask(context, ChannelType.FavoriteChannel, favorites.get(index).getChannelID()));
        } else {
            ArrayList<String> categories = new ArrayList<>();
            loadCategoryNames(context, categories);
            List<RadioChannel> channels = new ArrayList<>();
            SQLiteDatabase db = FavoriteDao.openReadableDatabase(context);
            try {
                for (String category : categories) {
                    channels.addAll(getChannels(db, category));
                }
            } finally {
                db.close();
            }
            if (channels.size() == 0) {
                return;
            }
            int current = channels.indexOf(RadioChannel.getChannelObj(AppSettings.getChannelId(context)));
            int index = Math.floorMod(current + step, channels.size());
            play(new PlayChannelTask(context, ChannelType.RadioChannel, channels.get(index).getChannelID()));
        }
    }

    private static void play(PlayChannelTask task) {
        NetworkChangeReceiver.postExecuteSchedule(task, 300, "changeChannelProcess");
    }

    // ---------------------------------------------------------------- volume

    /**
     * {current, maximum} of the music stream volume.
     */
    public static int[] getVolume(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return new int[]{am.getStreamVolume(AudioManager.STREAM_MUSIC),
                am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)};
    }

    public static void setVolume(Context context, int volume) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * Stores the minutes the sleep timer dialog starts from.
     */
    public static void setSleepMinutes(Context context, int minutes) {
        AppSettings.getPreferences(context).put("userSettingSleepTime", minutes);
    }

    // ---------------------------------------------------------------- alarms

    /**
     * Opens radioChannel.db3 for writing, with the Alarm table; the caller closes it. The columns
     * are read by position: _id, hour, minute, week, channelId, alarmState, wifi, recorder,
     * playTimes, volume, createDate.
     */
    public static SQLiteDatabase openAlarmDatabase(Context context) {
        SQLiteDatabase db = new ChannelDatabaseHelper(context).getWritableDatabase();
        db.execSQL("create table if not exists Alarm(_id INTEGER primary key AUTOINCREMENT,"
                + "hour TEXT,minute TEXT,week TEXT,channelId TEXT,alarmState TEXT,wifi TEXT,"
                + "recorder TEXT,playTimes TEXT,volume TEXT,createDate INTEGER)");
        return db;
    }

    /**
     * The alarm with this _id, or null.
     */
    public static AlarmItem getAlarm(Context context, int id) {
        ArrayList<AlarmItem> items = queryAlarms(context, "_id=?", new String[]{String.valueOf(id)});
        return items.size() > 0 ? items.get(0) : null;
    }

    public static ArrayList<AlarmItem> getAllAlarms(Context context) {
        return queryAlarms(context, null, null);
    }

    /**
     * The alarms whose state is "true".
     */
    public static ArrayList<AlarmItem> getEnabledAlarms(Context context) {
        return queryAlarms(context, "alarmState=?", new String[]{"true"});
    }

    private static ArrayList<AlarmItem> queryAlarms(Context context, String where, String[] args) {
        ArrayList<AlarmItem> items = new ArrayList<>();
        SQLiteDatabase db = openAlarmDatabase(context);
        Cursor c = null;
        try {
            c = db.query("Alarm", null, where, args, null, null, "_id");
            while (c.moveToNext()) {
                AlarmItem item = new AlarmItem();
                item.id = c.getInt(0);
                item.hour = c.getString(1);
                item.minute = c.getString(2);
                item.week = c.getString(3);
                item.channelId = c.getString(4);
                item.state = c.getString(5);
                item.wifiEnabled = c.getString(6);
                item.recorderEnabled = c.getString(7);
                item.playTimes = c.getString(8);
                item.volume = c.getString(9);
                item.createDate = c.getLong(10);
                items.add(item);
            }
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
        return items;
    }

    private static ContentValues alarmValues(AlarmItem item) {
        ContentValues values = new ContentValues();
        values.put("hour", item.hour);
        values.put("minute", item.minute);
        values.put("week", item.week);
        values.put("channelId", item.channelId);
        values.put("alarmState", item.state);
        values.put("wifi", item.wifiEnabled);
        values.put("recorder", item.recorderEnabled);
        values.put("playTimes", item.playTimes);
        values.put("volume", item.volume);
        values.put("createDate", item.createDate);
        return values;
    }

    /**
     * Inserts the alarm and returns the new row id, -1 on failure. A restored alarm keeps its id;
     * a new one (id 0) gets the next free id.
     */
    public static long insertAlarmItem(Context context, AlarmItem item) {
        ContentValues values = alarmValues(item);
        if (item.id > 0) {
            values.put("_id", item.id);
        }
        SQLiteDatabase db = openAlarmDatabase(context);
        try {
            return db.insert("Alarm", null, values);
        } finally {
            db.close();
        }
    }

    /**
     * Writes every field of the alarm into the row with its id.
     */
    public static void updateAlarm(Context context, AlarmItem item) {
        SQLiteDatabase db = openAlarmDatabase(context);
        try {
            db.update("Alarm", alarmValues(item), "_id=?", new String[]{String.valueOf(item.id)});
        } finally {
            db.close();
        }
    }

    /**
     * True when an alarm with the same hour, minute and weekdays is stored already.
     */
    public static boolean isDuplicateAlarm(Context context, AlarmItem item) {
        return queryAlarms(context, "hour=? and minute=? and week=?",
                new String[]{item.hour, item.minute, item.week}).size() > 0;
    }

    /**
     * Weekday and time of the next enabled alarm, for example "Mon 07:30". With no enabled alarm
     * it throws NoSuchElementException, and the drawer hides its alarm row.
     */
    public static String getNextAlarmText(Context context) {
        String[] weekTags = context.getResources().getStringArray(R.array.alarmCategory);
        TreeSet<Calendar> times = new TreeSet<>();
        for (AlarmItem item : getEnabledAlarms(context)) {
            times.addAll(AlarmSettingActivity.nextAlarmTimes(weekTags, item).values());
        }
        return String.format(Locale.getDefault(), "%ta %<tR", times.first());
    }

    // ---------------------------------------------------------------- storage and memory

    /**
     * Keeps read and write access to a folder picked through the storage access framework.
     */
    public static void grantTreeUriPermission(Context context, Uri treeUri) {
        context.getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * Frees the memory SQLite keeps without needing it.
     */
    public static void releaseMemory(Context context) {
        SQLiteDatabase.releaseMemory();
    }
}
