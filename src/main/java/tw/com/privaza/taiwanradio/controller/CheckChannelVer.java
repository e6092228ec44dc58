/*
 * Holds five string values from a channel version check (country code, program version, IP
 * location, store version and a pattern) with plain getters and setters. No field is set at
 * construction, so each stays null until its setter runs.
 */
package tw.com.privaza.taiwanradio.controller;

public class CheckChannelVer {
    private String countryCode;
    private String progVer;
    private String ipLocation;
    private String storeVer;
    private String pattern;

    public String getCountryCode() {
        return countryCode;
    }

    public String getIpLocation() {
        return ipLocation;
    }

    public String getPattern() {
        return pattern;
    }

    public String getProgVer() {
        return progVer;
    }

    public String getStoreVer() {
        return storeVer;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setIpLocation(String ipLocation) {
        this.ipLocation = ipLocation;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setProgVer(String progVer) {
        this.progVer = progVer;
    }

    public void setStoreVer(String storeVer) {
        this.storeVer = storeVer;
    }

    @Override
    public String toString() {
        // Every value is wrapped in single quotes, so a null field prints as 'null', which reads
        // the same as the literal text null.
        return "CheckChannelVer{" +
                "countryCode='" + countryCode + '\'' +
                ", progVer='" + progVer + '\'' +
                ", ipLocation='" + ipLocation + '\'' +
                ", storeVer='" + storeVer + '\'' +
                ", pattern='" + pattern + '\'' +
                '}';
    }
}
