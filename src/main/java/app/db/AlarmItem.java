package app.db;

import java.io.Serializable;

import app.util.IntentHelper;

/**
 * One scheduled alarm. Every field except id and createDate is kept as a string.
 */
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
        final StringBuilder sb = IntentHelper.newBuilder("AlarmItem{");
        sb.append("_id=").append(id);
        sb.append(", Hour='");
        IntentHelper.appendField(sb, hour, '\'', ", Minute='");
        IntentHelper.appendField(sb, minute, '\'', ", Week='");
        IntentHelper.appendField(sb, week, '\'', ", ChannelId='");
        IntentHelper.appendField(sb, channelId, '\'', ", State='");
        IntentHelper.appendField(sb, state, '\'', ", WiFiEnabled='");
        IntentHelper.appendField(sb, wifiEnabled, '\'', ", RecorderEnabled='");
        IntentHelper.appendField(sb, recorderEnabled, '\'', ", playTimes'");
        IntentHelper.appendField(sb, playTimes, '\'', ", Volume='");
        IntentHelper.appendField(sb, volume, '\'', ", createDate=");
        sb.append(createDate);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int compareTo(Object o) {
        AlarmItem another = (AlarmItem) o;
        String thisKey = String.format("%02d:%02d", Integer.parseInt(hour), Integer.parseInt(minute));
        String anotherKey = String.format("%02d:%02d", Integer.parseInt(another.hour), Integer.parseInt(another.minute));
        return thisKey.compareTo(anotherKey);
    }

    /**
     * Fields are separated by '|'. Each record ends with the fullwidth '｜' (U+FF5C), so records
     * can be split apart apart from fields. Field values containing either character would break
     * parsing.
     */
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
