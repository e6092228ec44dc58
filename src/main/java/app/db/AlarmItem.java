/*
 * Holds one alarm's settings, mostly as strings, with a numeric id and a creation timestamp.
 * compareTo orders items by time of day. serialize flattens every field into one delimited line.
 * toString gives a readable dump for logs.
 */
package app.db;

import java.io.Serializable;

public class AlarmItem implements Serializable, Comparable {
    public int id;
    public String hour;
    public String minute;
    public String week;
    public String channelId;
    public String state;
    public String wifiEnabled;
    public String recorderEnabled;
    public String playTimes;
    public String volume;
    public long createDate;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AlarmItem{");
        sb.append("_id=").append(id);
        sb.append(", Hour='");
        sb.append(hour).append('\'').append(", Minute='");
        sb.append(minute).append('\'').append(", Week='");
        sb.append(week).append('\'').append(", ChannelId='");
        sb.append(channelId).append('\'').append(", State='");
        sb.append(state).append('\'').append(", WiFiEnabled='");
        sb.append(wifiEnabled).append('\'').append(", RecorderEnabled='");
        sb.append(recorderEnabled).append('\'').append(", playTimes'");
        sb.append(playTimes).append('\'').append(", Volume='");
        sb.append(volume).append('\'').append(", createDate=");
        sb.append(createDate);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int compareTo(Object o) {
        AlarmItem another = (AlarmItem) o;
        // Both hour and minute must parse as integers, or NumberFormatException is thrown. Zero
        // padding makes the string order match clock order: hour "9" and minute "5" become
        // "09:05", which sorts before "10:00". Unpadded "9:05" would sort after "10:00". Only hour
        // and minute count, so week and the other fields never affect order.
        String thisKey = String.format("%02d:%02d", Integer.parseInt(hour), Integer.parseInt(minute));
        String anotherKey = String.format("%02d:%02d", Integer.parseInt(another.hour), Integer.parseInt(another.minute));
        return thisKey.compareTo(anotherKey);
    }

    public String serialize() {
        return id +
                "|" + hour +
                "|" + minute +
                "|" + week +
                "|" + channelId +
                "|" + state +
                "|" + wifiEnabled +
                "|" + recorderEnabled +
                "|" + playTimes +
                "|" + volume +
                "|" + createDate +
                "\uff5c";
    }
}
