/*
 * Builds the channel request body. Only lastUpdate is filled at construction, from the stored
 * channelCheckDate entry. The other eight fields stay null, or zero for deviceVersion, until the
 * caller sets them. lastUpdate has no setter, so the object keeps the value read at creation even
 * if the store changes later.
 */
package tw.com.privaza.taiwanradio.model;

import android.content.Context;

import net.grandcentrix.tray.core.ItemNotFoundException;

import net.grandcentrix.tray.AppPreferences;
import app.settings.AppSettings;

public class RequestPostData {
    private String lang;
    private String country;
    private String deviceSerial;
    private int deviceVersion;
    private String masterAccount;
    private String selectCountry;
    private String lastUpdate;
    private String appName;
    private String appVersion;

    public RequestPostData(Context context) {
        AppPreferences preferenceStore = AppSettings.getPreferences(context);
        // Default used when the preference store has no channelCheckDate entry; its day and month
        // are written without leading zeros, unlike the default in the favorites request.
        String cacheData = "1911/1/1 23:59";
        try {
            // A missing key raises ItemNotFoundException, which is caught and ignored so the
            // default stays in place; any other failure from the store is not caught here.
            cacheData = preferenceStore.getString("channelCheckDate");
        } catch (ItemNotFoundException e) {
        }
        this.lastUpdate = cacheData;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getCountry() {
        return country;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public int getDeviceVersion() {
        return deviceVersion;
    }

    public String getLang() {
        return lang;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getMasterAccount() {
        return masterAccount;
    }

    public String getSelectCountry() {
        return selectCountry;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public void setDeviceVersion(int deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setMasterAccount(String masterAccount) {
        this.masterAccount = masterAccount;
    }

    public void setSelectCountry(String selectCountry) {
        this.selectCountry = selectCountry;
    }

    @Override
    public String toString() {
        // lastUpdate is printed last, after appName and appVersion, though it is declared before
        // them; deviceVersion is the only value printed without quotes.
        return "RequestPostData{" +
                "lang='" + lang + '\'' +
                ", country='" + country + '\'' +
                ", deviceSerial='" + deviceSerial + '\'' +
                ", deviceVersion=" + deviceVersion +
                ", masterAccount='" + masterAccount + '\'' +
                ", selectCountry='" + selectCountry + '\'' +
                ", appName='" + appName + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", lastUpdate='" + lastUpdate + '\'' +
                '}';
    }
}
