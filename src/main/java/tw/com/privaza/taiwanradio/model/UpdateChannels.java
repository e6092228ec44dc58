/*
 * Keeps the local channel, favourite and program tables in step with the app's radio service
 * server, and resolves the playable stream address for a channel. Each nested Runnable makes one
 * form-encoded POST to an "api/..." endpoint under R.string.radioserviceServer, carrying a token
 * from buildAzureToken and sometimes a payload from encryptPostData. On HTTP 200 it reads the
 * whole body and then writes SQLite rows in one transaction, stores preference values, or sends
 * handler message codes. The token and the payload keys both come from a key/IV pair chosen by the
 * UTC day of the week. Stream lookups all end by writing the shared static StreamConfig.baseUrl,
 * along the RequestUrl, cookie-authorisation or YouTube-page paths, with a loopback address as the
 * no-stream marker.
 */
package tw.com.privaza.taiwanradio.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;

import app.db.AppConfig;
import app.db.ChannelProgramDb;
import app.db.FavoriteDao;
import app.db.NetworkUtils;
import app.db.StreamConfig;
import app.sync.ChannelCache;

import helper.CryptoHelper;

import okhttp3.ConnectionSpec;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.json.JSONObject;

import net.grandcentrix.tray.AppPreferences;
import app.settings.AppSettings;

import tw.com.privaza.taiwanradio.MainActivity;
import tw.com.privaza.taiwanradio.R;
import tw.com.privaza.taiwanradio.RadioApplication;
import tw.com.privaza.taiwanradio.WebViewActivity;
import tw.com.privaza.taiwanradio.WelcomeActivity;
import tw.com.privaza.taiwanradio.controller.ChannelDatabase;
import tw.com.privaza.taiwanradio.controller.CheckChannelVer;
import tw.com.privaza.taiwanradio.controller.CheckLast;
import tw.com.privaza.taiwanradio.controller.ClientStreamInfoTemp;
import tw.com.privaza.taiwanradio.controller.EncryToken;
import tw.com.privaza.taiwanradio.controller.FavoriteChannel;
import tw.com.privaza.taiwanradio.controller.RadioChannel;
import tw.com.privaza.taiwanradio.controller.RadioService;

/**
 * Instances hold only the context and handler that checkUpdates hands to the tasks it queues.
 * Every other member is static or a nested Runnable that takes its own context, so those can be
 * used without an instance.
 */
public final class UpdateChannels {

    /**
     * checkUpdates passes this handler to its queued tasks, so it receives 201 and 400 directly,
     * 301 and 302 from checkLastUpdateV2Runnable, and 502 from updateChannelVersionRunnable.
     */
    public final Handler handler;
    public final Context context;

    public UpdateChannels(Context context, Handler handler){
        this.context = context;
        this.handler = handler;
    }

    /**
     * Sends a list of station ids and applies the FavoriteChannel list the server returns to the
     * favourites table: it removes entries that are flagged as removed and updates or inserts the
     * rest. MainActivity gets 402 afterwards.
     */
    public static final class updateAlarmFavoriteChannelRunnable implements Runnable {

        /**
         * Declared as a List but filled from the ArrayList given to the constructor. Gson
         * serialises it as a JSON array of strings before encryption.
         */
        public final List<String> stations;
        public final Context context;

        public updateAlarmFavoriteChannelRunnable(Context context, ArrayList<String> stations) {
            this.context = context;
            this.stations = stations;
        }

        @Override
        public void run() {
            //將此收藏清單中,不在現有的頻道資料庫清單中,自動下載離線儲存起來
            Context context = this.context;
            String channelID;
            HttpsURLConnection httpsURLConnection = null;
            try {
                // The endpoint is the server resource followed directly by "api/...", so the
                // resource value must end with a slash for the path to join correctly. Every
                // request in this class builds its URL the same way.
                String getUrlString = String.format("%sapi/UpdateAlarmFavoriteChannelV2", context.getResources().getString(R.string.radioserviceServer));
                String azureToken = buildAzureToken(context);
                Gson gson = new Gson();
                // encryptPostData returns its input unchanged if anything in the encryption
                // throws, so in that case the plain JSON array is what goes out.
                String stations = encryptPostData(context, gson.toJson(this.stations));
                String postContent = new Uri.Builder()
                        .appendQueryParameter("stations", stations)
                        .appendQueryParameter("appName", context.getPackageName().split("\\.")[3])
                        .appendQueryParameter("azureToken", azureToken)
                        .build().getEncodedQuery();
                httpsURLConnection = NetworkUtils.openConnection(getUrlString, "POST");
                // getEncodedQuery returns percent-encoded ASCII, so the byte count here matches
                // the character count and the Content-Length header is exact whatever the default
                // charset is.
                byte[] outputInBytes = postContent.getBytes();
                httpsURLConnection.setRequestProperty("Content-Length", String.valueOf(outputInBytes.length));
                OutputStream os = httpsURLConnection.getOutputStream();
                os.write(outputInBytes);
                os.flush();
                // Only a 200 reply touches the database. Any other status code skips straight to
                // the 402 message below.
                if (httpsURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Opened here and closed in the finally block below, on both the success path
                    // and the failure path.
                    SQLiteDatabase sqLiteDatabase = ChannelDatabase.open(context);
                    try {
                        // All removals, updates and inserts in this loop share one transaction. If
                        // any statement or the JSON parse throws, setTransactionSuccessful is
                        // never reached and endTransaction rolls the whole batch back.
                        sqLiteDatabase.beginTransaction();
                        // One ContentValues instance is passed to every DAO call in the loop
                        // rather than built per row.
                        ContentValues values = new ContentValues();
                        Type listType = new TypeToken<ArrayList<FavoriteChannel>>() {}.getType();
                        Source input = Okio.source(httpsURLConnection.getInputStream());
                        Buffer bufferedBuffer = new Buffer();
                        // Drains the entire response into memory in chunks of up to 8192 bytes
                        // until read returns -1. The loop body is empty because read itself
                        // appends to the buffer. The same pattern is used for every response in
                        // this class.
                        while (input.read(bufferedBuffer, 8192) != -1) {
                        }
                        String jsonFavoriteString = bufferedBuffer.readUtf8();
                        input.close();
                        bufferedBuffer.skip(bufferedBuffer.size());
                        // Gson returns null for an empty body. The for loop then throws
                        // NullPointerException, which is caught below, so nothing is committed.
                        List<FavoriteChannel> favoriteChannels = gson.fromJson(jsonFavoriteString, listType);
                        for (FavoriteChannel channel : favoriteChannels) {
                            // Entries with a null or empty channel id are skipped silently; the
                            // rest of the batch still applies.
                            if (channel != null && channel.getChannelID() != null && channel.getChannelID().length() > 0) {
                                channelID = channel.getChannelID();
                                // A channel name containing "(F)" means the entry is a removal.
                                // The other sync tasks test for the shorter "(F" instead. A null
                                // name throws and rolls back the whole batch.
                                if (channel.getChannelName().contains("(F)")) {
                                    FavoriteDao.removeChannelFrom(sqLiteDatabase, values, channelID);
                                } else {
                                    // This is an upsert: it tries an update first and inserts only
                                    // when no existing row matched. For example, a channel not yet
                                    // stored returns 0 updated rows and is then inserted.
                                    long updatedRows = FavoriteDao.updateChannel(sqLiteDatabase, values, channel);
                                    if (updatedRows <= 0) {
                                        FavoriteDao.insertChannel(sqLiteDatabase, values, channel);
                                    }
                                }
                            }
                        }
                        sqLiteDatabase.setTransactionSuccessful();
                        System.out.println("---Alarm favorite update success.");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        sqLiteDatabase.endTransaction();
                        sqLiteDatabase.close();
                    }
                }
                // 402 is sent whenever the request completes, including on non-200 replies and
                // when the database step failed inside its own catch. It is not sent when the
                // request itself throws.
                MainActivity.sendHandlerMessage(402);
            } catch (UnknownHostException x) {
                NetworkUtils.showNetworkUnavailable(context);
                x.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Runs on every path, so the connection is released even after an exception.
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
            }
        }
    }

    /**
     * Posts one channel id and treats the whole reply body as a URL, which it opens in
     * WebViewActivity.
     */
    public static final class openProgramListRunnable implements Runnable{

        public final String channelId;
        public final Context context;


        public openProgramListRunnable(Context context, String channelId){
            this.channelId = channelId;
            this.context = context;
        }

        @Override
        public void run() {
            Context context = this.context;
            HttpsURLConnection httpsURLConnection = null;
            try {
                String getUrlString = String.format("%sapi/ChannelProgramList", context.getResources().getString(R.string.radioserviceServer));
                String azureToken = UpdateChannels.buildAzureToken(context);
                String postContent = new Uri.Builder()
                        .appendQueryParameter("channelID", channelId)
                        .appendQueryParameter("verCode", "3.1.0")
                        .appendQueryParameter("azureToken", azureToken)
                        .build().getEncodedQuery();
                httpsURLConnection = NetworkUtils.openConnection(getUrlString, "POST");
                byte[] outputInBytes = postContent.getBytes();
                httpsURLConnection.setRequestProperty("Content-Length", String.valueOf(outputInBytes.length));
                OutputStream os = httpsURLConnection.getOutputStream();
                os.write(outputInBytes);
                os.flush();
                if (httpsURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try {
                        Source input = Okio.source(httpsURLConnection.getInputStream());
                        Buffer bufferedBuffer = new Buffer();
                        while (input.read(bufferedBuffer, 8192) != -1) {
                        }
                        // The body is used as the URL exactly as received, without trimming or
                        // validation.
                        String responseText = bufferedBuffer.readUtf8();
                        input.close();
                        bufferedBuffer.skip(bufferedBuffer.size());
                        // MainActivity gets 401 before the activity is started. A failure in
                        // startActivity is caught below, after 401 has already gone out.
                        MainActivity.sendHandlerMessage(401);
                        Intent intent = new Intent();
                        // NEW_TASK because the context need not be an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(context, WebViewActivity.class);
                        // WebViewActivity reads the address from the "url" extra.
                        intent.putExtra("url", responseText);
                        context.startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
            }
        }
    }

    /**
     * Uploads the locally stored favourite ids and applies the server's reply. It updates or
     * inserts favourites, removes flagged ones, registers channels that have programs, and stores
     * the favourites timestamp.
     */
    public static final class updateFavoriteChannelRunnableV2 implements Runnable {

        public final Context context;
        public final Handler handler;

        public updateFavoriteChannelRunnableV2(Context context, Handler handler) {
            this.context = context;
            this.handler = handler;
        }

        @Override
        public void run() {
            Context context = this.context;
            Handler handler = this.handler;
            HttpsURLConnection httpsURLConnection = null;
            try {
                String azureToken = buildAzureToken(context);
                Gson gson = new Gson();
                ArrayList<String> cloudRadios = new ArrayList<>();
                // getChannelIds fills the list passed to it, which becomes the stations field of
                // the request object.
                FavoriteDao.getChannelIds(context, cloudRadios);
                // The whole RequestFavoritePostData object is serialised and encrypted as one
                // value, not just the station list.
                RequestFavoritePostData channelPostData = new RequestFavoritePostData(context);
                channelPostData.setStations(cloudRadios);
                String jsonFavoriteString = encryptPostData(context, gson.toJson(channelPostData));
                String getUrlString = String.format("%sapi/SyncFavoriteStationV2", context.getResources().getString(R.string.radioserviceServer));
                String postContent = new Uri.Builder()
                        .appendQueryParameter("favoritePostData", jsonFavoriteString)
                        .appendQueryParameter("azureToken", azureToken)
                        .build().getEncodedQuery();
                httpsURLConnection = NetworkUtils.openConnection(getUrlString, "POST");
                byte[] outputInBytes = postContent.getBytes();
                httpsURLConnection.setRequestProperty("Content-Length", String.valueOf(outputInBytes.length));
                OutputStream os = httpsURLConnection.getOutputStream();
                os.write(outputInBytes);
                os.flush();
                if (httpsURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    SQLiteDatabase sqLiteDatabase = ChannelDatabase.open(context);
                    // This seed gives the JsonSyntaxException handler a defined string to inspect,
                    // even if reading the body fails before it is assigned.
                    String jsonCheckLastString = "noData";
                    try {
                        sqLiteDatabase.beginTransaction();
                        ContentValues values = new ContentValues();
                        Type checkLastType = new TypeToken<CheckLast>() {}.getType();
                        Source input = Okio.source(httpsURLConnection.getInputStream());
                        Buffer bufferedBuffer = new Buffer();
                        while (input.read(bufferedBuffer, 8192) != -1) {
                        }
                        jsonCheckLastString = bufferedBuffer.readUtf8();
                        input.close();
                        bufferedBuffer.skip(bufferedBuffer.size());
                        // A reply that is plain text, such as an error message from the server,
                        // makes Gson throw JsonSyntaxException, which is handled by the branches
                        // below.
                        CheckLast checkLast = gson.fromJson(jsonCheckLastString, checkLastType);
                        // When the reply has no favourites list, nothing is changed and the stored
                        // favourites timestamp is left as it was.
                        if (checkLast.getFavorites() != null) {
                            for (FavoriteChannel channel : checkLast.getFavorites()) {
                                String channelID = channel.getChannelID();
                                // Any name containing "(F" marks the favourite as removed on the
                                // server. Every other entry is upserted through
                                // update-then-insert.
                                if (channel.getChannelName().contains("(F")) {
                                    FavoriteDao.removeChannelFrom(sqLiteDatabase, values, channelID);
                                } else {
                                    long dataCount = FavoriteDao.updateChannel(sqLiteDatabase, values, channel);
                                    if (dataCount <= 0) {
                                        FavoriteDao.insertChannel(sqLiteDatabase, values, channel);
                                    }
                                }
                                // A hasProgram value of "None", in any letter case, means the
                                // channel has no program list. Otherwise its id is added to
                                // ChannelProgram only if it is not already there, so each id is
                                // stored once. A null hasProgram throws and rolls back the batch.
                                if (!channel.getHasProgram().equalsIgnoreCase("None")) {
                                    channelID = channel.getChannelID();
                                    boolean programExist = ChannelProgramDb.hasChannelId(sqLiteDatabase, channelID);
                                    if (!programExist) {
                                        ChannelProgramDb.insertChannelId(sqLiteDatabase, channelID);
                                    }
                                }
                            }
                            // Stored only when a favourites list arrived, and inside the same try,
                            // so it is saved only if the rows above applied without throwing.
                            String favoriteLastUpdate = checkLast.getFavoriteLastUpdate();
                            AppSettings.setFavoriteLastUpdate(context, favoriteLastUpdate);
                        }
                        sqLiteDatabase.setTransactionSuccessful();
                        // The token-invalid flag is cleared only after a reply has been parsed and
                        // applied in full.
                        AppSettings.setTokenInvalid(context, false);
                    } catch (JsonSyntaxException exInvalid) {
                        if (jsonCheckLastString.contains("token invalid")) {
                            new Handler(Looper.getMainLooper()).post(() -> RadioApplication.showLongToast(context, context.getString(R.string.phone_time_incurr)));
                            AppSettings.setTokenInvalid(context, true);
                        } else if (jsonCheckLastString.contains("data invalid")) {
                            System.out.println("data invalid: " + jsonCheckLastString);
                        } else {
                            System.out.println("other invalid: " + jsonCheckLastString);
                        }
                        exInvalid.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Rolls back the batch unless setTransactionSuccessful was reached, then
                        // closes the database on every path.
                        sqLiteDatabase.endTransaction();
                        sqLiteDatabase.close();
                    }
                    // The channel lists read the program ids through this cache.
                    ChannelCache.clearFavoriteIds(context);
                    // 301 with arg1 14 follows every 200 reply, even one whose content could not
                    // be parsed, so the receiver cannot tell success from failure by this message
                    // alone.
                    Message msg = new Message();
                    msg.what = 301;
                    msg.arg1 = 14;
                    handler.sendMessage(msg);
                }
            } catch (UnknownHostException x) {
                NetworkUtils.showNetworkUnavailable(context);
                x.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
                // 302 is sent on every path, including non-200 replies and exceptions. Receivers
                // can treat it as the end of the task, while 301 comes only after a 200 reply.
                handler.sendEmptyMessage(302);
            }
        }
    }

    /**
     * Fetches the server's program version, the IP location and the YouTube extraction pattern,
     * and stores all three in preferences. It sends no message on success and 502 on most
     * failures.
     */
    public static final class updateChannelVersionRunnable implements Runnable {
        public final Context context;
        public final Handler handler;

        public updateChannelVersionRunnable(Context context, Handler handler) {
            this.context = context;
            this.handler = handler;
        }

        @Override
        public void run() {
            Context context = this.context;
            HttpsURLConnection httpsURLConnection = null;
            try {
                // Sent as appid.
                String packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
                String getUrlString = String.format("%sapi/SyncProgramVersionV2", context.getResources().getString(R.string.radioserviceServer));
                String countryCodes = AppSettings.getCountryCode(context);
                String azureToken = buildAzureToken(context);
                String postContent = new Uri.Builder()
                        .appendQueryParameter("countryCode", countryCodes.split(",")[0])
                        .appendQueryParameter("appid", packageName)
                        .appendQueryParameter("azureToken", azureToken)
                        .build().getEncodedQuery();
                httpsURLConnection = NetworkUtils.openConnection(getUrlString, "POST");
                byte[] outputInBytes = postContent.getBytes();
                httpsURLConnection.setRequestProperty("Content-Length", String.valueOf(outputInBytes.length));
                OutputStream os = httpsURLConnection.getOutputStream();
                os.write(outputInBytes);
                os.flush();
                if (httpsURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // If reading the body throws, this seed survives and the check below returns.
                    // A server reply that is literally "Fail", in any case, returns the same way.
                    String jsonCheckVerString = "Fail";
                    try {
                        Source input = Okio.source(httpsURLConnection.getInputStream());
                        Buffer bufferedBuffer = new Buffer();
                        while (input.read(bufferedBuffer, 8192) != -1) {
                        }
                        jsonCheckVerString = bufferedBuffer.readUtf8();
                        input.close();
                        bufferedBuffer.skip(bufferedBuffer.size());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (jsonCheckVerString.equalsIgnoreCase("Fail")) {
                        System.out.println(jsonCheckVerString);
                        return;
                    }
                    // A body containing "Exception" anywhere is treated as a server-side error
                    // report and is not parsed.
                    if (jsonCheckVerString.contains("Exception")) {
                        System.out.println(jsonCheckVerString);
                        return;
                    }
                    Gson gson = new Gson();
                    CheckChannelVer checkChannelVer = gson.fromJson(jsonCheckVerString, CheckChannelVer.class);
                    // A non-numeric version throws NumberFormatException, which the outer catch
                    // turns into a 502 message. In that case none of the three values is stored.
                    int ver = Integer.parseInt(checkChannelVer.getProgVer());
                    AppPreferences settings = AppSettings.getPreferences(context);
                    try {
                        // This put has its own catch, so a failure to store the version still lets
                        // the IP location and pattern be saved. The two puts below have no such
                        // guard.
                        settings.put("channelVersion", ver);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    String ipLocation = checkChannelVer.getIpLocation();
                    AppSettings.getPreferences(context).put("ipLocation", ipLocation);

                    String pattern = checkChannelVer.getPattern();
                    // fetchStreamUrl later splits the pattern it reads from AppSettings into
                    // exactly two regexes on the full-width vertical bar.
                    AppSettings.getPreferences(context).put("youtubePattern", pattern);
                }
            } catch (UnknownHostException x) {
                NetworkUtils.showNetworkUnavailable(context);
                x.printStackTrace();
            } catch (Exception ex) {
                // 502 is sent only for failures other than UnknownHostException. That case goes to
                // NetworkUtils.showNetworkUnavailable instead.
                if (handler != null) {
                    // The handler may be null for callers that don't want the failure code. In
                    // that case the failure is only logged.
                    handler.sendEmptyMessage(502);
                }
                ex.printStackTrace();
            } finally {
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }

            }
        }
    }

    /**
     * Reports the currently selected channel to the server with the device locale. It tells
     * MainActivity the outcome as 3000 or 3001.
     */
    public static final class reportFailStationRunnable implements Runnable{
        public final Context context;

        public reportFailStationRunnable(Context context){
            this.context = context;
        }

        @Override
        public void run() {
            Context context = this.context;
            String channelID = AppSettings.getChannelId(context);
            String channelName = AppSettings.getChannelName(context);
            // The locale is joined as language-country, for example "zh-TW". A locale without a
            // country gives a trailing hyphen, such as "en-".
            String countryName = String.format("%s-%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
            HttpsURLConnection httpsURLConnection = null;
            try {
                String getUrlString = String.format("%sapi/ReportFailStation", context.getResources().getString(R.string.radioserviceServer));
                // Unlike the other requests, the connection is opened before the token and body
                // are built. buildAzureToken never throws, so the order has no effect on the
                // outcome.
                httpsURLConnection = NetworkUtils.openConnection(getUrlString, "POST");
                String azureToken = buildAzureToken(context);
                String postContent = new Uri.Builder()
                        .appendQueryParameter("channelId", channelID)
                        .appendQueryParameter("channelName", channelName)
                        .appendQueryParameter("country", countryName)
                        .appendQueryParameter("appId", context.getPackageName().split("\\.")[3])
                        .appendQueryParameter("azureToken", azureToken)
                        .build().getEncodedQuery();
                byte[] outputInBytes = postContent.getBytes();
                httpsURLConnection.setRequestProperty("Content-Length", String.valueOf(outputInBytes.length));
                OutputStream os = httpsURLConnection.getOutputStream();
                os.write(outputInBytes);
                os.flush();
                if (httpsURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try {
                        Source input = Okio.source(httpsURLConnection.getInputStream());
                        Buffer bufferedBuffer = new Buffer();
                        while (input.read(bufferedBuffer, 8192) != -1) {
                        }
                        String responseCode = bufferedBuffer.readUtf8();
                        input.close();
                        bufferedBuffer.skip(bufferedBuffer.size());
                        // A "Fail!" reply is told to MainActivity as 3001, any other reply as 3000.
                        if (responseCode.equalsIgnoreCase("Fail!")) {
                            MainActivity.sendHandlerMessage(3001);
                            return;
                        }
                        MainActivity.sendHandlerMessage(3000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                // Any exception, including an unresolved host, reports 3001. A non-200 reply
                // reports nothing at all.
                MainActivity.sendHandlerMessage(3001);
                ex.printStackTrace();
            } finally {
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
            }
        }
    }

    /**
     * Does a full refresh through LastUpdateV2. It replaces the whole station table, updates or
     * removes favourites, and rebuilds the ChannelProgram table, all in one transaction. It then
     * sends 301 and always 302, like the favourites sync.
     */
    public static final class checkLastUpdateV2Runnable implements Runnable {
        public final Context context;
        public final Handler handler;

        public checkLastUpdateV2Runnable(Context context, Handler handler) {
            this.context = context;
            this.handler = handler;
        }

        @Override
        public void run() {
            Context context = this.context;
            Handler handler = this.handler;
            HttpsURLConnection httpsURLConnection = null;
            try {
                String serialNumber = AppConfig.deviceId;
                // The device serial is loaded lazily. When AppConfig.deviceId is still null and a
                // context exists, WelcomeActivity.updateUserData fills it before the fields are
                // read.
                if (serialNumber == null && context != null) {
                    WelcomeActivity.updateUserData(context);
                    serialNumber = AppConfig.deviceId;
                }
                // These AppConfig fields are read only after the lazy load above, so they come
                // from the same load as the device id.
                String lang = AppConfig.language;
                String country = AppConfig.country;
                int deviceVersion = AppConfig.apiLevel;
                String masterAccount = AppConfig.masterAccount;
                String azureToken = buildAzureToken(context);
                String verCode = AppConfig.appVersion;
                Gson gson = new Gson();
                RequestPostData channelPostData = new RequestPostData(context);
                channelPostData.setLang(lang);
                channelPostData.setCountry(country);
                channelPostData.setDeviceSerial(serialNumber);
                channelPostData.setDeviceVersion(deviceVersion);
                channelPostData.setMasterAccount(masterAccount);
                // The full comma-separated country setting is sent here, while the version and
                // message requests send only its first code.
                channelPostData.setSelectCountry(AppSettings.getCountryCode(context));
                channelPostData.setAppName(context.getPackageName().split("\\.")[3]);
                channelPostData.setAppVersion(verCode);
                ArrayList<String> cloudRadios = new ArrayList<>();
                FavoriteDao.getChannelIds(context, cloudRadios);
                RequestFavoritePostData favoritePostData = new RequestFavoritePostData(context);
                favoritePostData.setStations(cloudRadios);
                // Both payloads are encrypted separately with the same key pair of the current UTC
                // day.
                String jsonChannelString = encryptPostData(context, gson.toJson(channelPostData));
                String jsonFavoriteString = encryptPostData(context, gson.toJson(favoritePostData));
                String getUrlString = String.format("%sapi/LastUpdateV2", context.getResources().getString(R.string.radioserviceServer));

                String postContent = new Uri.Builder()
                        .appendQueryParameter("channelPostData", jsonChannelString)
                        .appendQueryParameter("favoritePostData", jsonFavoriteString)
                        .appendQueryParameter("azureToken", azureToken)
                        .build().getEncodedQuery();

                httpsURLConnection = NetworkUtils.openConnection(getUrlString, "POST");
                byte[] outputInBytes = postContent.getBytes();
                httpsURLConnection.setRequestProperty("Content-Length", String.valueOf(outputInBytes.length));
                OutputStream os = httpsURLConnection.getOutputStream();
                os.write(outputInBytes);
                os.flush();
                if (httpsURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    SQLiteDatabase sqLiteDatabase = ChannelDatabase.open(context);
                    String jsonCheckLastString = "noData";
                    try {
                        sqLiteDatabase.beginTransaction();
                        ContentValues values = new ContentValues();
                        Type checkLastType = new  TypeToken<CheckLast>(){}.getType();
                        Source input = Okio.source(httpsURLConnection.getInputStream());
                        Buffer bufferedBuffer = new Buffer();
                        while (input.read(bufferedBuffer, 8192) != -1) {
                        }
                        jsonCheckLastString = bufferedBuffer.readUtf8();
                        input.close();
                        bufferedBuffer.skip(bufferedBuffer.size());
                        CheckLast checkLast = gson.fromJson(jsonCheckLastString, checkLastType);
                        // A present station list replaces the table entirely: it is cleared first,
                        // then every station is inserted. An empty list therefore leaves no
                        // stations, and a failure partway rolls back to the old table.
                        if (checkLast.getStations() != null) {
                            ChannelDatabase.clearChannels(sqLiteDatabase);
                            for (RadioChannel channel : checkLast.getStations()) {
                                ChannelDatabase.insertChannel(sqLiteDatabase, values, channel);
                            }
                            String channelLastUpdate = checkLast.getStationLastUpdate();
                            AppPreferences settings = AppSettings.getPreferences(context);
                            try {
                                // checkUpdates resets this key to a fixed early date before
                                // queuing this task. Here it takes the server's station timestamp,
                                // but only when a station list arrived.
                                settings.put("channelCheckDate", channelLastUpdate);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (checkLast.getFavorites() != null) {
                            for (FavoriteChannel channel : checkLast.getFavorites()) {
                                // Unlike updateFavoriteChannelRunnableV2, this path only updates
                                // existing favourites. A favourite missing locally is not
                                // inserted, and the updated-row count is ignored.
                                if (channel.getChannelName().contains("(F")) {
                                    FavoriteDao.removeChannelFrom(sqLiteDatabase, values, channel.getChannelID());
                                } else {
                                    FavoriteDao.updateChannel(sqLiteDatabase, values, channel);
                                }
                            }
                            String favoriteLastUpdate = checkLast.getFavoriteLastUpdate();
                            AppSettings.setFavoriteLastUpdate(context, favoriteLastUpdate);
                        }
                        // A present program list rebuilds the table. The table is created if
                        // missing, emptied, then refilled with exactly the ids received. An empty
                        // list leaves it empty.
                        if (checkLast.getPrograms() != null) {
                            try {
                                // ChannelID is the primary key, so the table holds at most one row
                                // per channel id.
                                sqLiteDatabase.execSQL("create table if not exists ChannelProgram(ChannelID nvarchar(30) primary key)");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // Kept in a separate try from the create, so a failed create does not
                            // stop the delete or the inserts that follow.
                            try {
                                System.out.println("---invoke initTable");
                                sqLiteDatabase.execSQL("delete from ChannelProgram");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            for (String cid : checkLast.getPrograms()) {
                                ChannelProgramDb.insertChannelId(sqLiteDatabase, cid);
                            }
                        }
                        sqLiteDatabase.setTransactionSuccessful();
                        AppSettings.setTokenInvalid(context, false);
                    } catch (JsonSyntaxException exInvalid) {
                        if (jsonCheckLastString.contains("token invalid")) {
                            new Handler(Looper.getMainLooper()).post(() -> RadioApplication.showLongToast(context, context.getString(R.string.phone_time_incurr)));
                            AppSettings.setTokenInvalid(context, true);
                        } else if (jsonCheckLastString.contains("data invalid")) {
                            System.out.println("data invalid: " + jsonCheckLastString);
                        } else {
                            System.out.println("other invalid: " + jsonCheckLastString);
                        }
                        exInvalid.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        sqLiteDatabase.endTransaction();
                        sqLiteDatabase.close();
                    }
                    // The channel lists read the program ids through this cache.
                    ChannelCache.clearFavoriteIds(context);
                    Message msg = new Message();
                    msg.what = 301;
                    msg.arg1 = 14;
                    handler.sendMessage(msg);
                }
            } catch (UnknownHostException x) {
                NetworkUtils.showNetworkUnavailable(context);
                x.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
                handler.sendEmptyMessage(302);
            }
        }
    }

    /**
     * Does an incremental sync through SyncLastUpdate. It applies each station as an upsert or a
     * deletion according to its state, and keeps ChannelProgram ids in step with both stations and
     * favourites. It sends the same 301 and 302 messages as the full refresh.
     */
    public static final class syncLastUpdateRunnable implements Runnable {

        public final Handler handler;
        public final Context context;

        public syncLastUpdateRunnable(Context context, Handler handler){
            this.handler = handler;
            this.context = context;
        }

        @Override
        public void run() {
            Handler handler = this.handler;
            Context context = this.context;
            HttpsURLConnection httpsURLConnection = null;
            try {
                String serialNumber = AppConfig.deviceId;
                if (serialNumber == null && context != null) {
                    WelcomeActivity.updateUserData(context);
                    serialNumber = AppConfig.deviceId;
                }
                String lang = AppConfig.language;
                String country = AppConfig.country;
                int deviceVersion = AppConfig.apiLevel;
                String masterAccount = AppConfig.masterAccount;
                String azureToken = buildAzureToken(context);
                String verCode = AppConfig.appVersion;
                Gson gson = new Gson();
                RequestPostData channelPostData = new RequestPostData(context);
                channelPostData.setLang(lang);
                channelPostData.setCountry(country);
                channelPostData.setDeviceSerial(serialNumber);
                channelPostData.setDeviceVersion(deviceVersion);
                channelPostData.setMasterAccount(masterAccount);
                channelPostData.setSelectCountry(AppSettings.getCountryCode(context));
                channelPostData.setAppName(context.getPackageName().split("\\.")[3]);
                channelPostData.setAppVersion(verCode);
                ArrayList<String> cloudRadios = new ArrayList<>();
                FavoriteDao.getChannelIds(context, cloudRadios);
                RequestFavoritePostData favoritePostData = new RequestFavoritePostData(context);
                favoritePostData.setStations(cloudRadios);
                String jsonChannelString = encryptPostData(context, gson.toJson(channelPostData));
                String jsonFavoriteString = encryptPostData(context, gson.toJson(favoritePostData));
                String getUrlString = String.format("%sapi/SyncLastUpdate", context.getResources().getString(R.string.radioserviceServer));

                String postContent = new Uri.Builder()
                        .appendQueryParameter("channelPostData", jsonChannelString)
                        .appendQueryParameter("favoritePostData", jsonFavoriteString)
                        .appendQueryParameter("azureToken", azureToken)
                        .build().getEncodedQuery();
                httpsURLConnection = NetworkUtils.openConnection(getUrlString, "POST");

                byte[] outputInBytes = postContent.getBytes();
                httpsURLConnection.setRequestProperty("Content-Length", String.valueOf(outputInBytes.length));
                OutputStream os = httpsURLConnection.getOutputStream();
                os.write(outputInBytes);
                os.flush();
                if (httpsURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    SQLiteDatabase sqLiteDatabase = ChannelDatabase.open(context);
                    String jsonCheckLastString = "noData";
                    try {
                        sqLiteDatabase.beginTransaction();
                        ContentValues values = new ContentValues();
                        Type checkLastType = new TypeToken<CheckLast>(){}.getType();
                        Source input = Okio.source(httpsURLConnection.getInputStream());
                        Buffer bufferedBuffer = new Buffer();
                        while (input.read(bufferedBuffer, 8192) != -1) {
                        }
                        jsonCheckLastString = bufferedBuffer.readUtf8();
                        input.close();
                        bufferedBuffer.skip(bufferedBuffer.size());
                        CheckLast checkLast = gson.fromJson(jsonCheckLastString, checkLastType);

                        if (checkLast.getStations() != null) {
                            for (RadioChannel channel : checkLast.getStations()) {
                                // State 1 means the station is kept: it is updated, or inserted
                                // when no row changed. Any other state deletes both the station
                                // row and its ChannelProgram id.
                                if (channel.getChannelState() == 1) {
                                    if (ChannelDatabase.updateChannel(sqLiteDatabase, values, channel) < 1) {
                                        ChannelDatabase.insertChannel(sqLiteDatabase, values, channel);
                                    }
                                } else {
                                    ChannelDatabase.deleteChannel(sqLiteDatabase, channel);
                                    ChannelProgramDb.deleteChannelId(sqLiteDatabase, channel.getChannelID());
                                }
                                if (!channel.getHasProgram().equalsIgnoreCase("None")) {
                                    ChannelProgramDb.insertChannelId(sqLiteDatabase, channel.getChannelID());
                                }
                            }
                            // The station timestamp is saved only when a station list arrived, and
                            // only commits if the whole transaction does.
                            String channelLastUpdate = checkLast.getStationLastUpdate();
                            AppPreferences settings = AppSettings.getPreferences(context);
                            try {
                                settings.put("channelCheckDate", channelLastUpdate);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (checkLast.getFavorites() != null) {
                            for (FavoriteChannel channel : checkLast.getFavorites()) {
                                // Same removal rule as the full refresh: a name containing "(F"
                                // removes the favourite, and every other entry is only updated.
                                if (channel.getChannelName().contains("(F")) {
                                    FavoriteDao.removeChannelFrom(sqLiteDatabase, values, channel.getChannelID());
                                } else {
                                    FavoriteDao.updateChannel(sqLiteDatabase, values, channel);
                                }
                                if (!channel.getHasProgram().equalsIgnoreCase("None")) {
                                    ChannelProgramDb.insertChannelId(sqLiteDatabase, channel.getChannelID());
                                }
                            }
                            String favoriteLastUpdate = checkLast.getFavoriteLastUpdate();
                            AppSettings.setFavoriteLastUpdate(context, favoriteLastUpdate);
                        }
                        sqLiteDatabase.setTransactionSuccessful();
                        AppSettings.setTokenInvalid(context, false);
                    } catch (JsonSyntaxException exInvalid) {
                        if (jsonCheckLastString.contains("token invalid")) {
                            new Handler(Looper.getMainLooper()).post(() -> RadioApplication.showLongToast(context, context.getString(R.string.phone_time_incurr)));
                            AppSettings.setTokenInvalid(context, true);
                        } else if (jsonCheckLastString.contains("data invalid")) {
                            System.out.println("data invalid: " + jsonCheckLastString);
                        } else {
                            System.out.println("other invalid: " + jsonCheckLastString);
                        }
                        exInvalid.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        sqLiteDatabase.endTransaction();
                        sqLiteDatabase.close();
                    }
                    // The channel lists read the program ids through this cache.
                    ChannelCache.clearFavoriteIds(context);
                    Message msg = new Message();
                    msg.what = 301;
                    msg.arg1 = 14;
                    handler.sendMessage(msg);
                }
            } catch (UnknownHostException x) {
                NetworkUtils.showNetworkUnavailable(context);
                x.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
                handler.sendEmptyMessage(302);
            }
        }
    }

    /**
     * Checks the server's channel version against the stored one and sends 960 when the server's
     * is newer. It also compares the installed app version with the store version and records the
     * result as appVerHint.
     */
    public static final class channelVerCheckRunnable implements Runnable {
        public final Context context;
        public final Handler handler;

        public channelVerCheckRunnable(Context context, Handler handler) {
            this.context = context;
            this.handler = handler;
        }

        @Override
        public void run() {
            Context context = this.context;
            HttpsURLConnection httpsURLConnection = null;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String getUrlString = String.format("%sapi/ChannelVerCheckV2", context.getResources().getString(R.string.radioserviceServer));
                String countryCodes = AppSettings.getCountryCode(context);
                String azureToken = buildAzureToken(context);
                String postContent = new Uri.Builder()
                        .appendQueryParameter("countryCode", countryCodes.split(",")[0])
                        .appendQueryParameter("appid", packageInfo.packageName)
                        .appendQueryParameter("azureToken", azureToken)
                        .build().getEncodedQuery();
                httpsURLConnection = NetworkUtils.openConnection(getUrlString, "POST");
                byte[] outputInBytes = postContent.getBytes();
                httpsURLConnection.setRequestProperty("Content-Length", String.valueOf(outputInBytes.length));
                OutputStream os = httpsURLConnection.getOutputStream();
                os.write(outputInBytes);
                os.flush();
                if (httpsURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String jsonCheckVerString = null;
                    try {
                        // The seed is set inside the try, so the string is "Fail" rather than null
                        // if reading throws. "Fail" passes both checks below, and the JSON parse
                        // then throws into the catch further down.
                        jsonCheckVerString = "Fail";
                        Source input = Okio.source(httpsURLConnection.getInputStream());
                        Buffer bufferedBuffer = new Buffer();
                        while (input.read(bufferedBuffer, 8192) != -1) {
                        }
                        jsonCheckVerString = bufferedBuffer.readUtf8();
                        input.close();
                        bufferedBuffer.skip(bufferedBuffer.size());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Only an exact "token invalid" reply, ignoring case, stops here. A longer
                    // message containing it goes on to the parse step.
                    if (jsonCheckVerString.equalsIgnoreCase("token invalid")) {
                        System.out.println(jsonCheckVerString);
                        return;
                    }
                    if (jsonCheckVerString.contains("Exception")) {
                        System.out.println(jsonCheckVerString);
                        return;
                    }
                    try {
                        // The default of 0 means that when no version has been stored yet, any
                        // positive server version triggers 960.
                        int currentVer = AppSettings.getPreferences(context).getInt("channelVersion", 0);
                        Gson gson = new Gson();
                        CheckChannelVer checkChannelVer = gson.fromJson(jsonCheckVerString, CheckChannelVer.class);

                        String ipLocation = checkChannelVer.getIpLocation();
                        // The IP location is stored before the version is parsed, so it is saved
                        // even when the version is not numeric.
                        AppSettings.getPreferences(context).put("ipLocation", ipLocation);

                        int ver = Integer.parseInt(checkChannelVer.getProgVer());
                        System.out.println(currentVer + "," + ver);
                        // Only a strictly newer server version triggers 960. For example, a stored
                        // 12 against a server 13 sends it, while 13 against 13 does not. A null
                        // handler skips the message.
                        if (currentVer < ver && handler != null) {
                            handler.sendEmptyMessage(960);
                        }
                        try {
                            String appVer = packageInfo.versionName;
                            String storeVer = checkChannelVer.getStoreVer();
                            // Both version strings become fixed-width digit strings. Each
                            // dot-separated part is zero-padded to two digits and the parts are
                            // joined, so "3.1.0" becomes "030100" and "3.10.2" becomes "031002".
                            // Plain string comparison then orders them numerically, part by part.
                            String[] appVerArray = appVer.split("\\.");
                            StringBuilder appVerVar = new StringBuilder();
                            Locale locale = Locale.getDefault();
                            for (String data : appVerArray) {
                                // A non-numeric part, such as one with a suffix, throws
                                // NumberFormatException. The inner catch then leaves appVerHint
                                // unchanged.
                                int verInt = Integer.parseInt(data);
                                appVerVar.append(String.format(locale, "%02d", verInt));
                            }
                            String[] storeVerArray = storeVer.split("\\.");
                            StringBuilder storeVerVar = new StringBuilder();
                            for (String data : storeVerArray) {
                                int verInt = Integer.parseInt(data);
                                storeVerVar.append(String.format(locale, "%02d", verInt));
                            }
                            System.out.println("---appVar:" + appVerVar + "," + storeVerVar + "," + appVerVar.toString().compareTo(storeVerVar.toString()));
                            // In the example above, "030100" compared with "031002" is negative,
                            // so the installed app is older and the hint becomes 2.
                            if (appVerVar.toString().compareTo(storeVerVar.toString()) < 0) {
                                AppSettings.getPreferences(context).put("appVerHint", 2);
                            } else {
                                // 1 is stored when the installed version equals or exceeds the
                                // store version.
                                AppSettings.getPreferences(context).put("appVerHint", 1);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (UnknownHostException x) {
                NetworkUtils.showNetworkUnavailable(context);
                x.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
            }
        }
    }

    /**
     * Asks the server for the current program of the selected channel. It sends the text as
     * message 110, or clears the stored program name when nothing came back.
     */
    public static final class requestProgramRunnable implements Runnable{
        public final Context context;
        public final Handler handler;

        public requestProgramRunnable(Context context, Handler handler){
            this.context = context;
            this.handler = handler;
        }

        @Override
        public void run() {
            String responseText, channelId;
            Context context = this.context;
            Handler handler = this.handler;
            // Typed as the HttpURLConnection superclass. Only methods common to plain and secure
            // connections are used on it.
            HttpURLConnection httpURLConnection = null;
            try {
                channelId = AppSettings.getChannelId(context);
                String getUrlString = String.format("%sapi/RequestProgram", context.getResources().getString(R.string.radioserviceServer));
                String azureToken = buildAzureToken(context);
                String postContent = new Uri.Builder()
                        .appendQueryParameter("channelID", channelId)
                        .appendQueryParameter("azureToken", azureToken)
                        .build().getEncodedQuery();
                httpURLConnection = NetworkUtils.openConnection(getUrlString, "POST");
                byte[] outputInBytes = postContent.getBytes();
                httpURLConnection.setRequestProperty("Content-Length", String.valueOf(outputInBytes.length));
                OutputStream os = httpURLConnection.getOutputStream();
                os.write(outputInBytes);
                os.flush();
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    responseText = "Fail";
                    BufferedSource source = null;
                    try {
                        Source input = Okio.source(httpURLConnection.getInputStream());
                        // Okio.buffer with readUtf8 reads the stream to its end in one call. The
                        // finally block closes the source even if the read throws.
                        source = Okio.buffer(input);
                        responseText = source.readUtf8();
                    } catch (Exception e){
                        e.printStackTrace();
                    } finally {
                        if (source != null) {
                            try {
                                source.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    try {
                        System.out.println("current Program task>>" + responseText);
                        // "Fail" is both the seed for an unread body and a possible reply text.
                        // Either way, the stored program name is set to empty and no message is
                        // sent.
                        if(!responseText.equals("Fail")) {
                            Message msg = new Message();
                            msg.what = 110;
                            Bundle bundle = new Bundle();
                            bundle.putString("program", responseText);
                            msg.setData(bundle);
                            // The received mark is recorded before the message is built into the
                            // handler, even when the handler is null.
                            AppSettings.markProgramReceived(context);
                            if(handler != null){
                                handler.sendMessage(msg);
                            }
                        } else {
                            AppSettings.setChannelProgramName(context, "");
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }
    }

    /**
     * Fetches the newest client announcement for the first selected country. It stores its serial
     * and text in AppConfig, saves the serial as the last message id, and sends 950.
     */
    public static final class toClientMessageRunnable implements Runnable{

        public final Context context;
        public final Handler handler;

        public toClientMessageRunnable(Context context, Handler handler){
            this.context = context;
            this.handler = handler;
        }

        @Override
        public void run() {
            String strMsg;
            Context context = this.context;
            Handler handler = this.handler;
            // Only the first code of the comma-separated setting is used. This line sits outside
            // the try block, so a failure here is not caught by this task.
            String[] countryArray = AppSettings.getCountryCode(context).split(",");
            String countryCode = countryArray[0];
            HttpsURLConnection httpsURLConnection = null;
            try {
                String getUrlString = String.format("%sapi/ToClientMessage", context.getResources().getString(R.string.radioserviceServer));
                String azureToken = buildAzureToken(context);
                // The stored ID of the last message seen. The server returns only
                // messages newer than that.
                int messageId = AppSettings.getMessageId(context);
                String postContent = new Uri.Builder()
                        .appendQueryParameter("messageId", "" + messageId)
                        .appendQueryParameter("countryCode", countryCode)
                        .appendQueryParameter("azureToken", azureToken)
                        .build().getEncodedQuery();
                httpsURLConnection = NetworkUtils.openConnection(getUrlString, "POST");
                byte[] outputInBytes = postContent.getBytes();
                httpsURLConnection.setRequestProperty("Content-Length", String.valueOf(outputInBytes.length));
                OutputStream os = httpsURLConnection.getOutputStream();
                os.write(outputInBytes);
                os.flush();
                if (httpsURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    Source input = Okio.source(httpsURLConnection.getInputStream());
                    Buffer bufferedBuffer = new Buffer();
                    while (input.read(bufferedBuffer, 8192) != -1) {
                    }
                    strMsg = bufferedBuffer.readUtf8();
                    input.close();
                    bufferedBuffer.skip(bufferedBuffer.size());
                    // The exact text "NoClientMessage" means there is nothing new. Any other body
                    // is parsed as a JSON array, and only its first element is used, so an empty
                    // array throws JSONException into the catch below.
                    if (!strMsg.equals("NoClientMessage")) {
                        JSONArray jsonArray = new JSONArray(strMsg);
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        // The serial is kept in AppConfig and, below, saved as the message id that
                        // the next request sends.
                        AppConfig.serial = jsonObject.getInt("SERIAL");
                        // The announcement text is read from the element's "Context" field.
                        AppConfig.announcement = jsonObject.getString("Context");
                        String createTime = jsonObject.getString("CountryCode");
                        String updateTime = jsonObject.getString("LST_UPD");
                        String countries = jsonObject.getString("CountryCode");
                        // The ID is the one ClientMessageThread keeps too, whatever the
                        // countries of the message.
                        AppSettings.setMessageId(context, AppConfig.serial);
                        if(handler != null){
                            // 950 is sent only after the serial and text are stored, so the
                            // receiver can read them from AppConfig.
                            handler.sendEmptyMessage(950);
                        }
                    } else {
                        System.out.println("---NoClientMessage");
                    }
                }
            } catch (Exception ex) {
                System.out.println("---client message fail: " + ex);
                ex.printStackTrace();
            } finally {
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
            }
        }
    }

    /**
     * Has the server decode a protected stream URL, then resolves it into StreamConfig.baseUrl.
     * errCode is always sent to the handler when this finishes.
     */
    public static void requestDecodedUrl(Context context, String urlEncode, Handler handler, int errCode) {
        // Declared before the try so the finally block can disconnect it.
        HttpsURLConnection decodeHttpsConn = null;
        try {
            // Nothing to decode: the finally block reports errCode.
            if(urlEncode == null){
                return;
            }
            String decodeUrl = String.format("%sapi/DecodeCRHKUrl", context.getResources().getString(R.string.radioserviceServer));
            decodeHttpsConn = NetworkUtils.openConnection(decodeUrl, "POST");
            String azureToken = buildAzureToken(context);
            // The encoded stream URL is encrypted with the day's key pair before it is posted.
            String encodeUrl = encryptPostData(context, urlEncode);
            String postContent = new Uri.Builder()
                    .appendQueryParameter("urlEncode", encodeUrl)
                    .appendQueryParameter("azureToken", azureToken)
                    .build().getQuery();
            byte[] outputInBytes = postContent.getBytes();
            decodeHttpsConn.setRequestProperty("Content-Length", String.valueOf(outputInBytes.length));
            OutputStream os = decodeHttpsConn.getOutputStream();
            os.write(outputInBytes);
            os.flush();
            if (decodeHttpsConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try {
                    Source input = Okio.source(decodeHttpsConn.getInputStream());
                    Buffer bufferedBuffer = new Buffer();
                    while (input.read(bufferedBuffer, 8192) != -1) {
                    }
                    String decodedString = bufferedBuffer.readUtf8();
                    input.close();
                    bufferedBuffer.skip(bufferedBuffer.size());
                    // On success, StreamConfig.baseUrl is set by resolveStreamUrl. On failure it
                    // keeps its previous value.
                    resolveStreamUrl(context, decodedString);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (InterruptedIOException x){
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (decodeHttpsConn != null) {
                decodeHttpsConn.disconnect();
            }
            // Sent on every path, success included. The receiver must decide what happened by
            // checking StreamConfig.baseUrl.
            handler.sendEmptyMessage(errCode);
        }
    }

    /**
     * Fetches the key and IV of the current UTC day from getCryptoKeys, encrypts with
     * CryptoHelper.encrypt, and Base64-encodes the cipher text without line breaks. On any
     * exception, including null keys, it returns the input as given, so callers cannot tell plain
     * text from cipher text.
     */
    public static String encryptPostData(Context context, String postData) {
        try {
            CryptoHelper decryptor = new CryptoHelper();
            String[] keyArray = getCryptoKeys(context, decryptor);
            String aesKey = keyArray[0];
            String aesIV = keyArray[1];
            postData = decryptor.encrypt(postData, aesKey, aesIV);
            // The cipher text string is turned into bytes with the default charset before Base64
            // encoding.
            return new String(Base64.encode(postData.getBytes(), Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return postData;
    }

    // Decodes a stored key string and drops its last character
    private static String normalizeKey(Context context, String encodedKey) {
        context.getString(R.string.AESCrypt_key);
        byte[] keyBytes = encodedKey.getBytes();
        // normalizeKeyBytes rewrites the array in place, and the Base64 decode then reads the
        // modified bytes.
        normalizeKeyBytes(keyBytes);
        String decoded = new String(Base64.decode(keyBytes, Base64.NO_WRAP), StandardCharsets.UTF_8);
        // The last character of the decoded text is dropped. An empty decoded string throws
        // StringIndexOutOfBoundsException, which propagates to the caller's catch.
        return decoded.substring(0, decoded.length() - 1);
    }

    /**
     * Returns a two-element array holding the key and the IV for the current UTC day, or null if
     * any step throws. Every caller indexes the result inside its own try, so a null ends up in
     * that caller's catch.
     */
    public static String[] getCryptoKeys(Context context, CryptoHelper decryptor) {
        try {
            String keyHexString = "", ivHexString = "";
            String rd = EncryToken.token;
            // These two resource strings are the password and salt for unwrapping every stored key
            // and IV below. Changing either text changes every derived key.
            String password = context.getString(R.string.navigation_drawer_open);
            String salt = context.getString(R.string.navigation_drawer_close);
            // The calendar is in UTC, so the key day changes at UTC midnight. For example, Monday
            // 07:00 at UTC+8 is still Sunday in UTC and uses the Sunday pair.
            Calendar utcDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // A different key pair is used for each UTC day of the week
            switch(utcDate.get(Calendar.DAY_OF_WEEK)){
                case 1:
                    keyHexString = normalizeKey(context, EncryToken.ky7);
                    // Each stored value is unwrapped with mode 2, the value of Cipher.DECRYPT_MODE
                    // that resolveStreamInfo passes in the same position. Only the key then goes
                    // through formatKey; the IV is used as unwrapped.
                    keyHexString = decryptor.crypt(keyHexString, password, 2, salt);
                    keyHexString = CryptoHelper.formatKey(keyHexString);
                    ivHexString = normalizeKey(context, EncryToken.iv7);
                    ivHexString = decryptor.crypt(ivHexString, password, 2, salt);
                    break;
                case 2:
                    keyHexString = normalizeKey(context, EncryToken.ky1);
                    keyHexString = decryptor.crypt(keyHexString, password, 2, salt);
                    keyHexString = CryptoHelper.formatKey(keyHexString);
                    ivHexString = normalizeKey(context, EncryToken.iv1);
                    ivHexString = decryptor.crypt(ivHexString, password, 2, salt);
                    break;
                case 3:
                    keyHexString = normalizeKey(context, EncryToken.ky2);
                    keyHexString = decryptor.crypt(keyHexString, password, 2, salt);
                    keyHexString = CryptoHelper.formatKey(keyHexString);
                    ivHexString = normalizeKey(context, EncryToken.iv2);
                    ivHexString = decryptor.crypt(ivHexString, password, 2, salt);
                    break;
                case 4:
                    keyHexString = normalizeKey(context, EncryToken.ky3);
                    keyHexString = decryptor.crypt(keyHexString, password, 2, salt);
                    keyHexString = CryptoHelper.formatKey(keyHexString);
                    ivHexString = normalizeKey(context, EncryToken.iv3);
                    ivHexString = decryptor.crypt(ivHexString, password, 2, salt);
                    break;
                case 5:
                    keyHexString = normalizeKey(context, EncryToken.ky4);
                    keyHexString = decryptor.crypt(keyHexString, password, 2, salt);
                    keyHexString = CryptoHelper.formatKey(keyHexString);
                    ivHexString = normalizeKey(context, EncryToken.iv4);
                    ivHexString = decryptor.crypt(ivHexString, password, 2, salt);
                    break;
                case 6:
                    keyHexString = normalizeKey(context, EncryToken.ky5);
                    keyHexString = decryptor.crypt(keyHexString, password, 2, salt);
                    keyHexString = CryptoHelper.formatKey(keyHexString);
                    ivHexString = normalizeKey(context, EncryToken.iv5);
                    ivHexString = decryptor.crypt(ivHexString, password, 2, salt);
                    break;
                case 7:
                    keyHexString = normalizeKey(context, EncryToken.ky6);
                    keyHexString = decryptor.crypt(keyHexString, password, 2, salt);
                    keyHexString = CryptoHelper.formatKey(keyHexString);
                    ivHexString = normalizeKey(context, EncryToken.iv6);
                    ivHexString = decryptor.crypt(ivHexString, password, 2, salt);
                    break;
            }
            return new String[]{keyHexString, ivHexString};
        } catch (Exception ex2){
            ex2.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the request token: the current UTC minute, encrypted with the day's key pair, then
     * Base64-encoded. If any step throws, the literal fallback string is returned instead, so
     * callers always get a non-null value.
     */
    public static String buildAzureToken(Context context) {
        String result = "radio_service_token";
        try {
            CryptoHelper cypher = new CryptoHelper();
            context.getString(R.string.adViewUnitId);
            String password = context.getString(R.string.navigation_drawer_open);
            String salt = context.getString(R.string.navigation_drawer_close);
            // This single Calendar instance both selects the day's key pair and supplies the
            // timestamp. The token's key and time therefore always agree, even when the call runs
            // across UTC midnight.
            Calendar utcDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            String keyHexString = "", ivHexString = "";
            // Same day-to-key mapping as getCryptoKeys: Sunday (1) uses ky7/iv7 and Monday (2)
            // through Saturday (7) use ky1/iv1 through ky6/iv6.
            switch(utcDate.get(Calendar.DAY_OF_WEEK)){
                case 1:
                    keyHexString = normalizeKey(context, EncryToken.ky7);
                    keyHexString = cypher.crypt(keyHexString, password, 2, salt);
                    keyHexString = CryptoHelper.formatKey(keyHexString);
                    ivHexString = normalizeKey(context, EncryToken.iv7);
                    ivHexString = cypher.crypt(ivHexString, password, 2, salt);
                    break;
                case 2:
                    keyHexString = normalizeKey(context, EncryToken.ky1);
                    keyHexString = cypher.crypt(keyHexString, password, 2, salt);
                    keyHexString = CryptoHelper.formatKey(keyHexString);
                    ivHexString = normalizeKey(context, EncryToken.iv1);
                    ivHexString = cypher.crypt(ivHexString, password, 2, salt);
                    break;
                case 3:
                    keyHexString = normalizeKey(context, EncryToken.ky2);
                    keyHexString = cypher.crypt(keyHexString, password, 2, salt);
                    keyHexString = CryptoHelper.formatKey(keyHexString);
                    ivHexString = normalizeKey(context, EncryToken.iv2);
                    ivHexString = cypher.crypt(ivHexString, password, 2, salt);
                    break;
                case 4:
                    keyHexString = normalizeKey(context, EncryToken.ky3);
                    keyHexString = cypher.crypt(keyHexString, password, 2, salt);
                    keyHexString = CryptoHelper.formatKey(keyHexString);
                    ivHexString = normalizeKey(context, EncryToken.iv3);
                    ivHexString = cypher.crypt(ivHexString, password, 2, salt);
                    break;
                case 5:
                    keyHexString = normalizeKey(context, EncryToken.ky4);
                    keyHexString = cypher.crypt(keyHexString, password, 2, salt);
                    keyHexString = CryptoHelper.formatKey(keyHexString);
                    ivHexString = normalizeKey(context, EncryToken.iv4);
                    ivHexString = cypher.crypt(ivHexString, password, 2, salt);
                    break;
                case 6:
                    keyHexString = normalizeKey(context, EncryToken.ky5);
                    keyHexString = cypher.crypt(keyHexString, password, 2, salt);
                    keyHexString = CryptoHelper.formatKey(keyHexString);
                    ivHexString = normalizeKey(context, EncryToken.iv5);
                    ivHexString = cypher.crypt(ivHexString, password, 2, salt);
                    break;
                case 7:
                    keyHexString = normalizeKey(context, EncryToken.ky6);
                    keyHexString = cypher.crypt(keyHexString, password, 2, salt);
                    keyHexString = CryptoHelper.formatKey(keyHexString);
                    ivHexString = normalizeKey(context, EncryToken.iv6);
                    ivHexString = cypher.crypt(ivHexString, password, 2, salt);
                    break;
            }
            // The token is the current UTC minute, encrypted with the day's key pair
            String norTime = String.format("%tF %<tR", utcDate);
            // Mode 1 is the value of Cipher.ENCRYPT_MODE. The day's unwrapped key and IV encrypt
            // the "yyyy-MM-dd HH:mm" UTC text.
            result = cypher.crypt(norTime, keyHexString, 1, ivHexString);
            // The cipher text is Base64-encoded without line breaks. Uri.Builder then
            // percent-encodes it as a form value in each request.
            result = new String(Base64.encode(result.getBytes(), Base64.NO_WRAP), StandardCharsets.UTF_8);

        } catch (Exception ex2){
            ex2.printStackTrace();
        }
        return result;
    }

    /**
     * Requests StreamConfig.requestUrl with a cookie jar, follows 302 redirects, captures three
     * session cookies into RadioService, and passes the body to requestDecodedUrl.
     */
    public static void requestCRHKAuth(Context context, Handler handler, int errCode) {
        // Every single and double quote is removed, and the result is written back. A redirect hop
        // or a later call therefore starts from the cleaned value.
        StreamConfig.requestUrl = StreamConfig.requestUrl.replace("\"", "").replace("'", "");
        // Holds the cookies of this call only, keyed by host. The cookie jar below fills and reads
        // it, and the harvesting code takes the session cookies from it after the response.
        HashMap<String, List<Cookie>> cookieStore = new HashMap<>();
        String responseText = null;
        Response response;
        try {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            TimeUnit unit = TimeUnit.SECONDS;
            clientBuilder.connectTimeout(30L, unit);
            clientBuilder.writeTimeout(45L, unit);
            clientBuilder.readTimeout(45L, unit);
            // OkHttp tries these specs in order when connecting. The third one is RESTRICTED_TLS
            // widened to every TLS version and cipher suite the platform enables.
            ConnectionSpec[] connectionSpecs = new ConnectionSpec[3];
            connectionSpecs[0] = ConnectionSpec.COMPATIBLE_TLS;
            connectionSpecs[1] = ConnectionSpec.MODERN_TLS;
            // Third spec: a copy of RESTRICTED_TLS with all TLS versions and cipher suites enabled
            connectionSpecs[2] = new ConnectionSpec.Builder(ConnectionSpec.RESTRICTED_TLS).allEnabledTlsVersions().allEnabledCipherSuites().build();
            clientBuilder.connectionSpecs(CollectionUtils.listOf(connectionSpecs));
            clientBuilder.followRedirects(true);
            clientBuilder.followSslRedirects(true);
            clientBuilder.retryOnConnectionFailure(true);
            // Each response replaces the whole cookie list stored for its host, and each request
            // to that host sends the list back. This is how cookies set on a redirect reach the
            // next hop.
            clientBuilder.cookieJar(new CookieJar() {
                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    cookieStore.put(url.host(), cookies);
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    List<Cookie> cookies = cookieStore.get(url.host());
                    return cookies != null ? cookies : new ArrayList<>();
                }
            });
            OkHttpClient okHttpClient = clientBuilder.build();
            Request.Builder crhkReq = new Request.Builder();
            try{
                // Header keys and values are parallel lists matched by index. A key of
                // "DefaultUserAgent", in any case, becomes a User-Agent built by ExoPlayer's Util
                // from the app name, and its stored value is ignored. If the value list is
                // shorter, the catch below keeps the headers already added.
                for (int i = 0; i < StreamConfig.requestHeaderKeys.size(); i++) {
                    if (StreamConfig.requestHeaderKeys.get(i).equalsIgnoreCase("DefaultUserAgent")) {
                        String defaultUserAgentValue = Util.getUserAgent(context, context.getString(R.string.app_name));
                        crhkReq.addHeader("User-Agent", defaultUserAgentValue);
                    } else {
                        String headerKey = StreamConfig.requestHeaderKeys.get(i);
                        String headerValue = StreamConfig.requestHeaderValues.get(i);
                        crhkReq.addHeader(headerKey, headerValue);
                    }
                }
            } catch (Exception e){
                System.out.println(e.getMessage());
            }

            crhkReq.url(StreamConfig.requestUrl);
            // A synchronous call, so this method must run off the main thread. getCRHKAuth
            // arranges that by queuing it with RadioApplication.executeTask.
            response = okHttpClient.newCall(crhkReq.build()).execute();
        } catch (Exception ex){
            ex.printStackTrace();
            // A failure before any response exists reports 900 and returns without sending
            // errCode.
            handler.sendEmptyMessage(900);
            return;
        }
        ResponseBody body = response.body();
        Headers headers = response.headers();
        if (response.code() == HttpURLConnection.HTTP_OK) {
            try {
                // Only one host's cookie list is read, and it must hold at least three cookies.
                // Fewer throws IndexOutOfBoundsException, which switches to the header fallback
                // below.
                Iterator<List<Cookie>> iterator = cookieStore.values().iterator();
                if (iterator.hasNext()) {
                    List<Cookie> cookies = iterator.next();
                    RadioService.sessionCookie1 = String.format("%s=%s;", cookies.get(0).name(), cookies.get(0).value());
                    RadioService.sessionCookie2 = String.format("%s=%s;", cookies.get(1).name(), cookies.get(1).value());
                    RadioService.sessionCookie3 = String.format("%s=%s;", cookies.get(2).name(), cookies.get(2).value());
                    // The session flag is set only when the first cookie's name contains the
                    // configured pattern. This method only ever sets the flag to true, never
                    // false.
                    if(cookies.get(0).name().contains(StreamConfig.responseCookiePattern)){
                        RadioService.hasSessionCookies = true;
                    }
                }
                if(!RadioService.hasSessionCookies){
                    // Thrown on purpose so that a jar without the expected cookie uses the same
                    // header fallback as a jar with too few cookies.
                    throw new IndexOutOfBoundsException("cookiesHasCookie receive fail");
                }
            } catch (IndexOutOfBoundsException x) {
                System.out.println(x.getMessage());
                try {
                    // The fallback takes the first three raw values of the configured response
                    // header. Each is then cut to the shortest text that starts with the cookie
                    // pattern and ends at a semicolon. For example, pattern "sid" and value
                    // "sid=abc; Path=/" give "sid=abc;". A value with no match is kept whole.
                    List<String> cookies = headers.values(StreamConfig.responseCookieName);
                    RadioService.sessionCookie1 = cookies.get(0);
                    RadioService.sessionCookie2 = cookies.get(1);
                    RadioService.sessionCookie3 = cookies.get(2);

                    String regex = String.format("%s.+?;", StreamConfig.responseCookiePattern);
                    Pattern p = Pattern.compile(regex);
                    Matcher m = p.matcher(cookies.get(0));
                    if(m.find()){
                        RadioService.sessionCookie1 = m.group();
                    }
                    m = p.matcher(cookies.get(1));
                    if(m.find()){
                        RadioService.sessionCookie2 = m.group();
                    }
                    m = p.matcher(cookies.get(2));
                    if(m.find()){
                        RadioService.sessionCookie3 = m.group();
                    }
                    // The flag is set once three header values exist, whether or not the regex
                    // matched any of them.
                    RadioService.hasSessionCookies = true;
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                try {
                    // If reading the body fails, responseText stays null. requestDecodedUrl then
                    // returns at its null check but still sends errCode.
                    responseText = body.source().readUtf8();
                    body.source().close();
                    response.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Runs synchronously on this thread. It decodes the body into StreamConfig.baseUrl
                // and always finishes by sending errCode.
                requestDecodedUrl(context, responseText, handler, errCode);
            } catch (Exception ex) {
                ex.printStackTrace();
                handler.sendEmptyMessage(900);
            }
        } else if(response.code() == HttpURLConnection.HTTP_MOVED_TEMP){
            try {
                response.close();
                List<String> locationHeader = headers.values("location");
                if (locationHeader.size() == 0) {
                    locationHeader = headers.values("Location");
                }
                // The regex keeps the Location value from its first "http" to the end of the line
                // and drops anything before it. Each hop then repeats this whole method with a new
                // client and an empty cookie store.
                Pattern p = Pattern.compile("http.+");
                Matcher m = p.matcher(locationHeader.get(0));
                if(m.find()){
                    StreamConfig.requestUrl = m.group().trim();
                    requestCRHKAuth(context, handler, errCode);
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        } else {
            response.close();
            // Any status other than 200 or 302 reports 900, and errCode is not sent.
            handler.sendEmptyMessage(900);
        }
    }

    /**
     * The stream authorisation for auth types "C1" and "C2": the cookie authorisation of
     * requestCRHKAuth, queued under its own tag.
     */
    public static final class getFirstAuthRunnable implements Runnable {
        /**
         * The service is passed straight through as the Context of requestCRHKAuth.
         */
        public final RadioService service;
        public final Handler handler;
        public final int errCode;

        public getFirstAuthRunnable(RadioService service, Handler handler, int errCode) {
            this.service = service;
            this.handler = handler;
            this.errCode = errCode;
        }

        @Override
        public void run() {
            requestCRHKAuth(service, handler, errCode);
        }
    }

    /**
     * Queues the stream authorisation of the resolved stream. handler gets errCode when the stream
     * URL is in StreamConfig.baseUrl, or 900 when the request failed.
     */
    public static void getCRHKAuth(RadioService service, Handler handler, int errCode) {
        // Built on every call but queued only for the C1 and C2 client types. Both branches end up
        // running requestCRHKAuth with the same arguments; only the task tag differs.
        getFirstAuthRunnable firstAuthRunnable = new getFirstAuthRunnable(service, handler, errCode);
        if (!StreamConfig.requestClientType.equals("C1") && !StreamConfig.requestClientType.equals("C2")) {
            RadioApplication.executeTask(() -> requestCRHKAuth(service, handler, errCode), 100L,
                    "getCRHKAuthRunnable");
        } else {
            RadioApplication.executeTask(firstAuthRunnable, 100L, "getFirstAuthRunnalb");
        }
    }

    public void checkUpdates(int channelVerCode){
        Handler handler = this.handler;
        Context context = this.context;
        try {
            AppPreferences settings = AppSettings.getPreferences(context);
            try {
                // The station timestamp is reset to a fixed early date before the queued sync
                // runs. The sync then stores the server's timestamp when a station list arrives.
                settings.put("channelCheckDate", "1911-01-01 00:00:00");
            } catch (Exception ex){
                ex.printStackTrace();
            }
            // Only a version code of 1 also resets the favourites timestamp. Any other value keeps
            // it.
            if (channelVerCode == 1) {
                AppSettings.setFavoriteLastUpdate(context, "1911-01-01 00:00:00");
            }
            // The executor runs the tasks one after another in this order.
            RadioApplication.executeTask(() -> handler.sendEmptyMessage(201), 0L, "201Alert");
            // This task sends 301 after a 200 reply and always sends 302 when it ends.
            // updateChannelVersionRunnable sends 502 only on failure.
            RadioApplication.executeTask(new checkLastUpdateV2Runnable(context, handler), 0L, "checkLastUpdateV2Runnable");
            RadioApplication.executeTask(new updateChannelVersionRunnable(context, handler), 0L, "updateChannelVersionRunnable");
            RadioApplication.executeTask(() -> handler.sendEmptyMessage(400), 0L, "400Alert");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decodes the Base64 text, decrypts it with the day's key pair into StreamConfig.baseUrl, and
     * resolves YouTube pages.
     */
    public static void resolveStreamUrl(Context context, String urlEncode) {
        try {
            CryptoHelper decryptor = new CryptoHelper();
            // A null key array from getCryptoKeys throws here, and the catch below sets the
            // no-stream marker.
            String[] keyArray = getCryptoKeys(context, decryptor);
            String aesKey = keyArray[0];
            String aesIV = keyArray[1];
            // The server's text is Base64 of the cipher text string. It is decoded to that string,
            // which CryptoHelper.decrypt then takes together with the day's key and IV.
            byte[] bytePlainText = Base64.decode(urlEncode, Base64.NO_WRAP);
            String plainString = new String(bytePlainText, StandardCharsets.UTF_8);
            String packageName = context.getPackageName();
            // Decryption happens only when the lowercased package name equals the
            // intentPackageName resource. Any other package gets the marker.
            if(packageName.toLowerCase().equals(context.getString(R.string.intentPackageName))) {
                StreamConfig.baseUrl = decryptor.decrypt(plainString, aesKey, aesIV);
                // Any decrypted URL containing "youtube" is treated as a page. fetchStreamUrl
                // replaces baseUrl with the stream it extracts, or with the marker.
                if(StreamConfig.baseUrl.contains("youtube")){
                    UpdateChannels.fetchStreamUrl(context, StreamConfig.baseUrl);
                }
            } else {
                StreamConfig.baseUrl = "https://127.0.0.1";
            }
        } catch (Exception ex){
            // Any failure, such as a null input, bad Base64 or a wrong key, leaves the loopback
            // no-stream marker in StreamConfig.baseUrl.
            StreamConfig.baseUrl = "https://127.0.0.1";
        }
    }

    /**
     * Decrypts the server's RequestUrl reply into a ClientStreamInfoTemp and loads it into
     * StreamConfig. It then picks the stream address, preferring currentPlayMMS, then requestUrl,
     * then the marker, and resolves YouTube pages like resolveStreamUrl does.
     */
    public static void resolveStreamInfo(RadioService service, String urlEncode) {
        try {
            CryptoHelper decryptor = new CryptoHelper();
            String[] keyArray = getCryptoKeys(service, decryptor);
            String aesKey = keyArray[0];
            String aesIV = keyArray[1];
            byte[] bytePlainText = Base64.decode(urlEncode, Base64.NO_WRAP);
            String plainString = new String(bytePlainText, StandardCharsets.UTF_8);
            String packageName = service.getPackageName();
            if(packageName.toLowerCase().equals(service.getString(R.string.intentPackageName))) {
                // Here the cipher text goes through crypt with Cipher.DECRYPT_MODE, not through
                // decrypt as in resolveStreamUrl.
                String decryptoString = decryptor.crypt(plainString, aesKey, Cipher.DECRYPT_MODE, aesIV);
                Gson gson = new Gson();
                ClientStreamInfoTemp streamInfoTemp = gson.fromJson(decryptoString, ClientStreamInfoTemp.class);
                // StreamConfig is loaded from the reply before baseUrl is chosen, so the request
                // URL, headers and client type used by requestCRHKAuth come from this same reply.
                StreamConfig.load(streamInfoTemp);
                if (streamInfoTemp.currentPlayMMS != null) {
                    StreamConfig.baseUrl = streamInfoTemp.currentPlayMMS;
                } else if (streamInfoTemp.requestUrl != null) {
                    StreamConfig.baseUrl = streamInfoTemp.requestUrl;
                } else {
                    StreamConfig.baseUrl = "https://127.0.0.1";
                }
                if(StreamConfig.baseUrl.contains("youtube")){
                    UpdateChannels.fetchStreamUrl(service, StreamConfig.baseUrl);
                }
            } else {
                StreamConfig.baseUrl = "https://127.0.0.1";
            }
        } catch (Exception ex){
            StreamConfig.baseUrl = "https://127.0.0.1";
        }
    }

    /**
     * Rewrites the caller's array in place and returns nothing. normalizeKey relies on this,
     * because it decodes the same array afterwards.
     */
    public static void normalizeKeyBytes(byte[] keyBytes) {
        // Replace '&' with 'd'
        for (int i = 0; i < keyBytes.length; i++) {
            if (keyBytes[i] == '&') {
                keyBytes[i] = 'd';
            }
        }
        // The array is then handed to EncryToken.convertByteData. normalizeKey Base64-decodes
        // whatever the array holds after that call.
        EncryToken.convertByteData(keyBytes);
    }

    /**
     * Loads a YouTube page, extracts the stream URL with the stored two-part pattern, and writes
     * it to StreamConfig.baseUrl. Any failure sets the no-stream marker.
     */
    public static void fetchStreamUrl(Context context, String youtubeUrl) {
        HttpURLConnection decodeHttpsConn = null;
        try {
            String responseText;
            decodeHttpsConn = NetworkUtils.openConnection(youtubeUrl, "GET");
            // Browser-like request headers are sent with the page request.
            decodeHttpsConn.setRequestProperty("User-Agent",
                    "Chrome/114.0.0.0 Safari/537.36");
            decodeHttpsConn.setRequestProperty("Accept",
                    "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            // Identity encoding asks for an uncompressed body, so the bytes can be read directly
            // as UTF-8 text.
            decodeHttpsConn.setRequestProperty("Accept-Encoding", "identity");
            decodeHttpsConn.setRequestProperty("Accept-Language", "en-US,en;q=0.8");
            decodeHttpsConn.setRequestProperty("ContentType", "text/html; charset=utf-8");
            if (decodeHttpsConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // This seed marks an unread body, and the extraction below is skipped when it is
                // still present.
                responseText = "NoData";
                try {
                    Source input = Okio.source(decodeHttpsConn.getInputStream());
                    Buffer bufferedBuffer = new Buffer();
                    while (input.read(bufferedBuffer, 8192) != -1) {
                    }
                    responseText = bufferedBuffer.readUtf8();
                    input.close();
                    bufferedBuffer.skip(bufferedBuffer.size());

                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                String pattern = null;
                String[] patternArray = null;
                try{
                    String patternString = AppSettings.getYoutubePattern(context);
                    if(patternString != null) {
                        // The pattern is split on the full-width vertical bar, not the ASCII one,
                        // and the extraction runs only when there are exactly two parts.
                        patternArray = patternString.split("｜");
                        pattern = patternString;
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                }
                if(!responseText.equalsIgnoreCase("NoData") && pattern != null && patternArray.length == 2){
                    // The first regex finds a fragment of the page, which is URL-decoded. The
                    // second regex then takes the stream URL out of that fragment. Backslashes and
                    // double quotes are removed, so a match of \"a\/b\" becomes a/b.
                    Matcher m = Pattern.compile(patternArray[0]).matcher(responseText);
                    if(m.find()){
                        String matchedString = URLDecoder.decode(m.group(), "UTF-8");
                        m = Pattern.compile(patternArray[1]).matcher(matchedString);
                        if(m.find()){
                            StreamConfig.baseUrl = m.group().replace("\\", "");
                            StreamConfig.baseUrl = StreamConfig.baseUrl.replace("\"", "");
                            // The finally block still disconnects on this return, and the marker
                            // assignment after it is skipped.
                            return;
                        }
                    }
                }
            }
        } catch (UnknownHostException x) {
            NetworkUtils.showNetworkUnavailable(context);
            x.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (decodeHttpsConn != null) {
                decodeHttpsConn.disconnect();
            }
        }
        // Reached on every unsuccessful path: a non-200 reply, a missing or malformed pattern, no
        // match, or an exception.
        StreamConfig.baseUrl = "https://127.0.0.1";
    }

    /**
     * Sets StreamConfig.baseUrl for a channel. The "Y" and "B" types may be resolved locally; all
     * other cases ask the server's RequestUrl. Exceptions from the request are rethrown after the
     * marker is set.
     */
    public static void resolveChannelUrl(RadioService service, String youtubeUrl, String token, String urlType) throws Exception {
        // Tries local resolution first. Type "Y" with one of the two listed tokens appends a
        // fetched sign to the given URL. Type "B" points at a fixed audio file on the service
        // server. Every other case, and a null sign, falls through to the server's RequestUrl.
        try {
            if (urlType.equals("Y")) {
                String mjcName = null;
                if(token.equals("MO0004") || token.equals("MO0005")){
                    // MO0004 maps to "mobile_can" and MO0005 to "mobile_eng". These are the key
                    // names getMjcSign looks up.
                    mjcName = token.equals("MO0004") ? "mobile_can" : "mobile_eng";
                    String mjcSign = getMjcSign(service, mjcName);
                    if(mjcSign != null){
                        mjcSign = String.format("%s%s", youtubeUrl, mjcSign);
                        StreamConfig.baseUrl = mjcSign;
                        return;
                    }
                }
            } else if(urlType.equals("B")){
                try {
                    StreamConfig.baseUrl = service.getString(R.string.radioserviceServer) + "Voice/only_taiwan.mp3";
                    return;
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        HttpsURLConnection httpsURLConnection = null;
        try {
            String getUrlString = String.format("%sapi/RequestUrl", service.getResources().getString(R.string.radioserviceServer));
            httpsURLConnection = NetworkUtils.openConnection(getUrlString, "POST");
            // Loads the user data first when the device id is not loaded yet, so that
            // AppConfig.appVersion is filled before it is sent.
            if (AppConfig.deviceId == null) {
                WelcomeActivity.updateUserData(service);
            }
            String appName = service.getPackageName().split("\\.")[3];
            String appVersion = AppConfig.appVersion;
            String azureToken = buildAzureToken(service);
            // The stored retry count, default 1, is sent plus one without being saved back here. A
            // stored 1 sends 2.
            int retryCount = AppSettings.getPreferences(service.getApplicationContext()).getInt("retryCount", 1);
            retryCount += 1;
            String postContent = new Uri.Builder()
                    .appendQueryParameter("channelID", token)
                    .appendQueryParameter("appName", appName)
                    .appendQueryParameter("appVersion", appVersion)
                    .appendQueryParameter("retryCount", "" + retryCount)
                    .appendQueryParameter("azureToken", azureToken)
                    .build().getEncodedQuery();

            byte[] outputInBytes = postContent.getBytes();
            httpsURLConnection.setRequestProperty("Content-Length", String.valueOf(outputInBytes.length));
            OutputStream os = httpsURLConnection.getOutputStream();
            os.write(outputInBytes);
            os.flush();

            if (httpsURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try {
                    Source input = Okio.source(httpsURLConnection.getInputStream());
                    Buffer bufferedBuffer = new Buffer();
                    while (input.read(bufferedBuffer, 8192) != -1) {
                    }
                    String responseText = bufferedBuffer.readUtf8();
                    input.close();
                    bufferedBuffer.skip(bufferedBuffer.size());
                    // On success, resolveStreamInfo sets StreamConfig.baseUrl, either to the
                    // decrypted address or to the marker.
                    resolveStreamInfo(service, responseText);
                } catch (InterruptedIOException x){
                    // Rethrown so that the outer catch sets the marker and passes it on. Timeouts
                    // are InterruptedIOException subclasses and take this path too.
                    throw x;
                } catch (Exception exInvalid) {
                    // Other failures while reading or decoding the reply set the marker and are
                    // not rethrown.
                    StreamConfig.baseUrl = "https://127.0.0.1";
                    exInvalid.printStackTrace();
                }
            }
        } catch (Exception ex) {
            StreamConfig.baseUrl = "https://127.0.0.1";
            ex.printStackTrace();
            // Request failures are rethrown after the marker is set, so the caller sees the
            // exception. A non-200 reply throws nothing and leaves StreamConfig.baseUrl as it was.
            throw ex;
        } finally {
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }
    }

    /**
     * Fetches a JSON document from a fixed provider address and returns the string found under
     * auth_data, then sign, then keyName with its fixed prefix. It returns null on a non-200
     * reply, a missing key or any other failure.
     */
    public static String getMjcSign(RadioService service, String keyName) {
        String sign = null;
        HttpsURLConnection httpsURLConnection = null;
        try {
            String getUrlString = "https://www.mjc.mo/live/provider/?id=";
            httpsURLConnection = NetworkUtils.openConnection(getUrlString, "GET");
            // The request header name is read from a string resource, and the page address is sent
            // as its value.
            httpsURLConnection.setRequestProperty(service.getString(R.string.normal_referer_title), "https://www.mjc.mo/live/mobile.php?language=eng");

            if (httpsURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedSource bufferedReader = null;
                try {
                    Source input =  Okio.source(httpsURLConnection.getInputStream());
                    bufferedReader = Okio.buffer(input);
                    String jsonString = bufferedReader.readUtf8();
                    JSONObject rootJSO = new JSONObject(jsonString);
                    // getString throws when any level is missing. The catch then leaves sign null,
                    // and the method returns null.
                    sign = rootJSO.getJSONObject("auth_data").getJSONObject("sign").getString("mjc_live/" + keyName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        if(bufferedReader != null){
                            bufferedReader.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return sign;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }
        return sign;
    }
}
