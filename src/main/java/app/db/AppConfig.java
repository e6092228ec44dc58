package app.db;

/**
 * Device and user information sent with the server requests, filled by
 * WelcomeActivity.updateUserData, and the last client message the server sent.
 */
public class AppConfig {
    public static String language;
    public static String country;
    public static String deviceId;
    public static int apiLevel;
    public static String appVersion;
    // "ID@display name" of the default time zone
    public static String timezone;
    // Sent as masterAccount; nothing in the app sets it, so the field is left out of the request
    public static String masterAccount;

    // SERIAL and text of the last client message, shown by MainActivity (message 950)
    public static int serial;
    public static String announcement;
}
