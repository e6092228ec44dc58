package net.grandcentrix.tray.core;

/**
 * Stand-in for the Tray library's ItemNotFoundException (Tray is not on Maven Central): thrown by
 * {@link net.grandcentrix.tray.AppPreferences#getString(String)} when the key holds no value.
 */
public class ItemNotFoundException extends Exception {

    public ItemNotFoundException(String detailMessage) {
        super(detailMessage);
    }
}
