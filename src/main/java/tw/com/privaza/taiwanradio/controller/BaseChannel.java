package tw.com.privaza.taiwanradio.controller;

import java.io.Serializable;

/**
 * Channel fields shared by RadioChannel and FavoriteChannel. The field names are the JSON keys Gson
 * reads from the server (and the column names of the channel tables). Two channels are equal when
 * their ChannelIDs are equal, so a list can be searched with a channel built from an id alone.
 */
public class BaseChannel implements Serializable {
    private String CountryCode;
    private String CategoryName;
    private String ChannelID;
    private String ChannelName;
    private String ChannelMMS;
    private String ChannelType;
    // "None" when the channel has no program list
    private String HasProgram;

    public BaseChannel() {
    }

    public String getCountryCode() {
        return CountryCode;
    }

    public String getCategoryName() {
        return CategoryName;
    }

    public String getChannelID() {
        return ChannelID;
    }

    public String getChannelName() {
        return ChannelName;
    }

    public String getChannelMMS() {
        return ChannelMMS;
    }

    public String getChannelType() {
        return ChannelType;
    }

    public String getHasProgram() {
        return HasProgram;
    }

    public void setCountryCode(String countryCode) {
        this.CountryCode = countryCode;
    }

    public void setCategoryName(String categoryName) {
        this.CategoryName = categoryName;
    }

    public void setChannelID(String channelID) {
        this.ChannelID = channelID;
    }

    public void setChannelName(String channelName) {
        this.ChannelName = channelName;
    }

    public void setChannelMMS(String channelMMS) {
        this.ChannelMMS = channelMMS;
    }

    public void setChannelType(String channelType) {
        this.ChannelType = channelType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BaseChannel)) {
            return false;
        }
        String otherId = ((BaseChannel) obj).ChannelID;
        return ChannelID == null ? otherId == null : ChannelID.equals(otherId);
    }

    @Override
    public int hashCode() {
        return ChannelID == null ? 0 : ChannelID.hashCode();
    }
}
