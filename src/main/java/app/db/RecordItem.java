/*
 * Recording entry that sorts newest first by a Calendar taken from its file name, falling back to
 * a given time when the name cannot be parsed. Both data constructors set the calendar through
 * parseTimeFromName. A Parcel carries only the name and index.
 */
package app.db;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Calendar;

public class RecordItem implements Parcelable, Serializable, Comparable {
    public String name;
    public long time;
    public Uri uri;
    public int index;

    public Calendar calendar;

    /**
     * index is unboxed, so a null Integer throws NullPointerException.
     */
    public RecordItem(String name, long time, Integer index, long defaultTime, Context context) {

        this.name = name;
        this.time = time;
        this.index = index;

        parseTimeFromName(defaultTime);

    }

    public RecordItem(String name, long time, Uri uri, Integer index, long defaultTime, Context context) {

        this.name = name;
        this.time = time;
        this.uri = uri;
        this.index = index;

        parseTimeFromName(defaultTime);

    }

    @Override
    public int compareTo(Object another) {
        RecordItem anotherRecordItem = (RecordItem) another;
        // Negated, so a later calendar sorts before an earlier one.
        return -this.calendar.compareTo(anotherRecordItem.calendar);
    }

    public static final Parcelable.Creator<RecordItem> CREATOR
            = new Parcelable.Creator<RecordItem>() {
        @Override
        public RecordItem createFromParcel(Parcel in) {
            return new RecordItem(in);
        }

        @Override
        public RecordItem[] newArray(int size) {
            return new RecordItem[size];
        }
    };

    /**
     * Reads name and then index, the order writeToParcel writes them; time, uri and calendar stay
     * unset.
     */
    public RecordItem(Parcel in){
        name = in.readString();
        index = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeInt(index);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void parseTimeFromName(long defaultTime) {
        try {
            calendar = Calendar.getInstance();
            // Only the second underscore-separated part is read: for x_YYYYMMDDhhmm.mp3 it is
            // YYYYMMDDhhmm.
            String[] part = name.split("_");
            if (part.length >= 2) {
                String timeName = part[1].replace(".mp3","");
                // A part of any other length falls through to defaultTime.
                if(timeName.length() == 12) {
                    int year = Integer.parseInt(timeName.substring(0, 4));
                    // Calendar months start at 0, so 05 becomes 4.
                    int month = Integer.parseInt(timeName.substring(4, 6)) - 1;
                    int day = Integer.parseInt(timeName.substring(6, 8));
                    int hour = Integer.parseInt(timeName.substring(8, 10));
                    int minute = Integer.parseInt(timeName.substring(10, 12));

                    // Seconds and milliseconds keep the values getInstance took from the current
                    // time.
                    calendar.set(year, month, day, hour, minute);
                    return;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when the name has fewer than two parts, the wrong length or a parse failure.
        calendar.setTimeInMillis(defaultTime);
    }

    @Override
    public String toString() {
        return name;
    }
}
