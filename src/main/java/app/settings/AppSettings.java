package app.settings;

import android.content.Context;
import android.preference.PreferenceManager;

import net.grandcentrix.tray.AppPreferences;

/**
 * The app's settings: every value lives in the key/value store that {@link #getPreferences}
 * hands out, under one key each. Keys that other classes also read or write directly through the
 * store keep the spelling those classes use.
 */
public final class AppSettings {

    private AppSettings() {
    }

    /** The key/value store behind all settings. */
    public static AppPreferences getPreferences(Context context) {
        return new AppPreferences(context);
    }

    // ---- Play state and start request ----

    /**
     * The play-state letter: P playing, B buffering, R preparing, A paused, H paused for audio
     * focus, F network failure, W blocked by the Wi-Fi-only option, T cannot play, S stopped,
     * C closed. Nothing has played yet on a new install, so it starts as S.
     */
    public static String getPlayState(Context context) {
        return getPreferences(context).getString("playState", "S");
    }

    public static void setPlayState(Context context, String state) {
        getPreferences(context).put("playState", state);
    }

    /** Where the latest start came from: 0 a channel chosen from a list, 1 the play button or a media button. */
    public static void setStartSource(Context context, int source) {
        getPreferences(context).put("startSource", source);
    }

    /** Set to true whenever playback is asked to start. */
    public static void setPlayRequested(Context context, boolean requested) {
        getPreferences(context).put("playRequested", requested);
    }

    /** Clears the paused flag before a media button starts playback. */
    public static void preparePlay(Context context) {
        setPaused(context, false);
    }

    public static void setPaused(Context context, boolean paused) {
        getPreferences(context).put("paused", paused);
    }

    public static void setAutoResume(Context context, boolean autoResume) {
        getPreferences(context).put("autoResume", autoResume);
    }

    /** The stream URL last resolved for the current channel; cleared before a new channel starts. */
    public static void setPlayUrl(Context context, String url) {
        getPreferences(context).put("playUrl", url);
    }

    /** Id of the alarm that started playback; null for a play that no alarm started. */
    public static void setAlarmId(Context context, String alarmId) {
        getPreferences(context).put("alarmId", alarmId);
    }

    public static void setAlarmMode(Context context, int mode) {
        getPreferences(context).put("alarmMode", mode);
    }

    public static void setVolume(Context context, int volume) {
        getPreferences(context).put("volume", volume);
    }

    /** Whether a player is running; cleared when playback stops, is cancelled or sleeps. */
    public static void setPlaying(Context context, boolean playing) {
        getPreferences(context).put("playing", playing);
    }

    /**
     * Position in ms where a played recording resumes; the service seeks to "mpRecPosition" when
     * a recording is prepared again.
     */
    public static void setPlayPosition(Context context, long position) {
        getPreferences(context).put("mpRecPosition", position);
    }

    /** Duration of the current stream in seconds from its metadata, -1 when unknown. */
    public static void setStreamDuration(Context context, int seconds) {
        getPreferences(context).put("streamDuration", seconds);
    }

    /**
     * The action taken on the last audio-focus loss ("pause", "stop", "mute", "keep"); the focus
     * listeners read it back as "audioFocusAction" when focus returns.
     */
    public static void saveFocusState(Context context, String action) {
        getPreferences(context).put("audioFocusAction", action);
    }

    /** Whether the Vitamio player is built to prefer the hardware decoder; off unless set. */
    public static boolean isHardwareDecoding(Context context) {
        return getPreferences(context).getBoolean("hardwareDecoding", false);
    }

    /** Set when the playback service is destroyed. */
    public static void setServiceDestroyed(Context context, boolean destroyed) {
        getPreferences(context).put("serviceDestroyed", destroyed);
    }

    /** Set when the service could not find a stream for the current channel. */
    public static void setInitFailed(Context context, boolean failed) {
        getPreferences(context).put("initFailed", failed);
    }

    public static void setStreamFailed(Context context, boolean failed) {
        getPreferences(context).put("streamFailed", failed);
    }

    // ---- Current channel ----

    /** Saves the channel that starts playing; source is the play-source letter ("R" for a radio channel). */
    public static void saveCurrentChannel(Context context, String source, String mms, String name, String type, String id) {
        AppPreferences preferences = getPreferences(context);
        preferences.put("playSource", source);
        preferences.put("channelMMS", mms);
        preferences.put("channelName", name);
        preferences.put("channelType", type);
        preferences.put("channelID", id);
    }

    public static String getPlaySource(Context context) {
        return getPreferences(context).getString("playSource", "");
    }

    /** The current channel's MMS address. */
    public static String getChannelUrl(Context context) {
        return getPreferences(context).getString("channelMMS", "");
    }

    /** The current channel's name, "Title-Category". */
    public static String getChannelName(Context context) {
        return getPreferences(context).getString("channelName", "");
    }

    /** The current channel's type letter (S, W, R, C, M, B, E, K, Y). */
    public static String getStationSource(Context context) {
        return getPreferences(context).getString("channelType", "");
    }

    public static String getChannelId(Context context) {
        return getPreferences(context).getString("channelID", "");
    }

    /** Position of the current channel in the favourites list. */
    public static void setChannelIndex(Context context, int index) {
        getPreferences(context).put("channelIndex", index);
    }

    /** Which list the current channel belongs to: 0 region, 1 favourites, 2 Japan. */
    public static void setChannelKind(Context context, int kind) {
        getPreferences(context).put("channelKind", kind);
    }

    /** The selected country as "code,index"; empty until WelcomeActivity seeds it. */
    public static String getCountryCode(Context context) {
        return getPreferences(context).getString("countryCode", "");
    }

    // ---- Screen ----

    /** 0 day theme, 1 night theme. */
    public static int getThemeMode(Context context) {
        return getPreferences(context).getInt("themeMode", 0);
    }

    public static void setThemeMode(Context context, int themeMode) {
        getPreferences(context).put("themeMode", themeMode);
    }

    /** Lifecycle stage of MainActivity: 10 created, 20 started, 30 resumed, 40 paused, 50 stopped, 60 destroyed, 70 restarted. */
    public static int getLifecycleStage(Context context) {
        return getPreferences(context).getInt("lifecycleStage", 0);
    }

    public static void setLifecycleStage(Context context, int stage) {
        getPreferences(context).put("lifecycleStage", stage);
    }

    /** Current stream bitrate in kbit/s. */
    public static int getBitrate(Context context) {
        return getPreferences(context).getInt("bitrate", 0);
    }

    public static void setBitrate(Context context, int bitrate) {
        getPreferences(context).put("bitrate", bitrate);
    }

    /** Whether a stop also tells MainActivity to refresh its recordings. */
    public static boolean isPromptEnabled(Context context) {
        return getPreferences(context).getBoolean("promptEnabled", false);
    }

    /** Kept where MainActivity.onResume reads it: the default SharedPreferences. */
    public static void setAutoReplay(Context context, boolean autoReplay) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("autoReplayChannel", autoReplay).apply();
    }

    public static void setGlobalSearchKeyword(Context context, String keyword) {
        getPreferences(context).put("globalSearchKeyword", keyword);
    }

    public static void setChannelProgramName(Context context, String program) {
        getPreferences(context).put("channelProgramName", program);
    }

    public static void markProgramReceived(Context context) {
        getPreferences(context).put("programReceived", true);
    }

    /** Count of channel starts, read by PlayChannelTask for the rating hint. */
    public static void setPlayTimes(Context context, int playTimes) {
        getPreferences(context).put("playTimes", playTimes);
    }

    /** Rating-hint stage: 1 never, 2 next time, 3 store opened. */
    public static void setRatingStage(Context context, int stage) {
        getPreferences(context).put("playTimesHint", stage);
    }

    // ---- Sleep timer and alarm ----

    /** End of the sleep timer in ms; 0 when none is set. */
    public static long getSleepEndTime(Context context) {
        return getPreferences(context).getLong("sleepEndTime", 0L);
    }

    public static void setSleepEndTime(Context context, long time) {
        getPreferences(context).put("sleepEndTime", time);
    }

    public static void setAlarmVolume(Context context, int volume) {
        getPreferences(context).put("currentAlarmVolume", volume);
    }

    public static void setCurrentVolume(Context context, int volume) {
        getPreferences(context).put("currentVolume", volume);
    }

    /** Whether the alarm volume is still ramping up. */
    public static boolean isAlarmIncrementing(Context context) {
        return getPreferences(context).getBoolean("alarmIncrementing", false);
    }

    public static void setAlarmIncrementing(Context context, boolean incrementing) {
        getPreferences(context).put("alarmIncrementing", incrementing);
    }

    public static void setInitialized(Context context, boolean initialized) {
        getPreferences(context).put("initialized", initialized);
    }

    /** Cleared when the sleep timer ends playback. */
    public static void setAlarmOn(Context context, boolean on) {
        getPreferences(context).put("alarmOn", on);
    }

    /** One-shot: the next alarm playback starts recording once it is ready. */
    public static void setAutoRecord(Context context, boolean autoRecord) {
        getPreferences(context).put("alarmAutoRecorder", autoRecord);
    }

    public static boolean isAlarmWakeup(Context context) {
        return getPreferences(context).getBoolean("alarmWakeupState", false);
    }

    // ---- Network and retries ----

    /** Whether playback is to restart when the network comes back. */
    public static boolean isRestorePending(Context context) {
        return getPreferences(context).getBoolean("restorePending", false);
    }

    public static void setRestorePending(Context context, boolean pending) {
        getPreferences(context).put("restorePending", pending);
    }

    /** Attempt counter of the current start; 1 means no retry yet. */
    public static int getRetryCount(Context context) {
        return getPreferences(context).getInt("retryCount", 1);
    }

    public static void setRetryCount(Context context, int count) {
        getPreferences(context).put("retryCount", count);
    }

    public static void setWaitingForNetwork(Context context, boolean waiting) {
        getPreferences(context).put("waitingForNetwork", waiting);
    }

    public static void setReconnecting(Context context, boolean reconnecting) {
        getPreferences(context).put("reconnecting", reconnecting);
    }

    // ---- Recording ----

    /** 1 the public Music folder, 2 the folder the user picked (a SAF tree). */
    public static int getRecorderPathState(Context context) {
        return getPreferences(context).getInt("recorderPathState", 1);
    }

    /** The SAF tree URI of the folder the user picked. */
    public static String getCustomRecorderPath(Context context) {
        return getPreferences(context).getString("curstomRecorderPath", null);
    }

    /** Path or document URI of the file being recorded. */
    public static String getRecordTarget(Context context) {
        return getPreferences(context).getString("recordTarget", null);
    }

    public static void setRecordTarget(Context context, String target) {
        getPreferences(context).put("recordTarget", target);
    }

    public static int getRecordNameSuffix(Context context) {
        return getPreferences(context).getInt("recordNameSuffix", 0);
    }

    public static void markStorageChanged(Context context, long time) {
        getPreferences(context).put("storageChanged", time);
    }

    /** "R" while a recording plays: the current channel's type, which recording playback sets. */
    public static String getRecordState(Context context) {
        return getStationSource(context);
    }

    /** Whether a recording runs. */
    public static boolean isRecording(Context context) {
        return getPreferences(context).getBoolean("recording", false);
    }

    public static void setRecording(Context context, boolean recording) {
        getPreferences(context).put("recording", recording);
    }

    /** MP3 bitrate of recordings in kbit/s; 64 unless set. */
    public static int getRecordBitrate(Context context) {
        return getPreferences(context).getInt("recordBitrate", 64);
    }

    // ---- Sound effects ----

    public static boolean isEqualizerEnabled(Context context) {
        return getPreferences(context).getBoolean("equalizerState", false);
    }

    /** Bass-boost strength 0..1000. */
    public static short getBassBoostStrength(Context context) {
        return (short) getPreferences(context).getInt("bassBoostStrengthValue", 0);
    }

    /** Device equalizer preset of the equalizer screens; -1 for the custom bars. */
    public static short getEqualizerPreset(Context context) {
        return (short) getPreferences(context).getInt("equalizerPreset", -1);
    }

    public static void setEqualizerPreset(Context context, short preset) {
        getPreferences(context).put("equalizerPreset", preset);
    }

    /** Index into R.array.effect_names chosen on the dynamics-processing screens. */
    public static short getEffectPreset(Context context) {
        return (short) getPreferences(context).getInt("effectPreset", 0);
    }

    public static void setEffectPreset(Context context, short preset) {
        getPreferences(context).put("effectPreset", preset);
    }

    /** Custom bar of the 60 Hz band, 0..30 where 15 is 0 dB. */
    public static short getBand60(Context context) {
        return (short) getPreferences(context).getInt("seekBar60Value", 15);
    }

    public static short getBand230(Context context) {
        return (short) getPreferences(context).getInt("seekBar230Value", 15);
    }

    public static short getBand910(Context context) {
        return (short) getPreferences(context).getInt("seekBar910Value", 15);
    }

    public static short getBand3600(Context context) {
        return (short) getPreferences(context).getInt("seekBar3600Value", 15);
    }

    public static short getBand14000(Context context) {
        return (short) getPreferences(context).getInt("seekBar14000Value", 15);
    }

    /** Custom gain in dB of the band stored under its own name ("60Hz", "31Hz", ...). */
    public static int getBandGain(Context context, String bandName) {
        return getPreferences(context).getInt(bandName, 0);
    }

    // ---- Server data ----

    public static void setFavoriteLastUpdate(Context context, String date) {
        getPreferences(context).put("favoriteCheckDate", date);
    }

    public static void setTokenInvalid(Context context, boolean invalid) {
        getPreferences(context).put("tokenInvalid", invalid);
    }

    public static String getYoutubePattern(Context context) {
        return getPreferences(context).getString("youtubePattern", null);
    }

    /** SERIAL of the last client message seen; ClientMessageThread reads and writes the same key. */
    public static int getMessageId(Context context) {
        return getPreferences(context).getInt("ClientMessageID", 0);
    }

    public static void setMessageId(Context context, int serial) {
        getPreferences(context).put("ClientMessageID", serial);
    }
}
