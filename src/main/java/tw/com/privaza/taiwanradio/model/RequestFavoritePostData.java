/*
 * Builds the favorites request body. The constructor reads the stored favoriteCheckDate as
 * lastUpdate, and the station list is set afterwards through its setter. lastUpdate has no setter,
 * so it stays fixed once the object exists.
 */
package tw.com.privaza.taiwanradio.model;

import android.content.Context;

import java.util.ArrayList;

import net.grandcentrix.tray.core.ItemNotFoundException;

import net.grandcentrix.tray.AppPreferences;
import app.settings.AppSettings;

public class RequestFavoritePostData {
    private ArrayList<String> stations;
    private String lastUpdate;

    public RequestFavoritePostData(Context context) {
        AppPreferences preferenceStore = AppSettings.getPreferences(context);
        // Fallback kept when no favoriteCheckDate entry exists; the ItemNotFoundException below is
        // swallowed, so this default is sent instead.
        String cacheData = "1911/01/01 23:59";
        try {
            cacheData = preferenceStore.getString("favoriteCheckDate");
        } catch (ItemNotFoundException e) {
        }
        this.lastUpdate = cacheData;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public ArrayList<String> getStations() {
        return stations;
    }

    public void setStations(ArrayList<String> stations) {
        this.stations = stations;
    }

    @Override
    public String toString() {
        return "RequestFavoritePostData{" +
                "stations=" + stations +
                ", lastUpdate='" + lastUpdate + '\'' +
                '}';
    }
}
