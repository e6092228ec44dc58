/*
 * Pairs an alarm item with a concrete Calendar time, a category string and a once flag. Ordering,
 * equality and hashing all use only the calendar. Two entries with the same instant are therefore
 * equal whatever their alarm or category, and sorting puts the earliest first.
 */
package app.db;

import java.util.Calendar;

public class CalendarAlarm implements Comparable {
    public Calendar calendar;
    public String category;
    public AlarmItem alarmItem;
    public boolean once;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CalendarAlarm{");
        // %tc prints the full date and time, and %n adds a line separator inside the returned
        // string.
        sb.append("calendar=").append(String.format("%tc%n", calendar));
        sb.append(", category='");
        sb.append(category).append('\'').append(",once=");
        sb.append(once);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int compareTo(Object another) {
        CalendarAlarm calendarAlarm = (CalendarAlarm) another;
        return calendar.compareTo(calendarAlarm.calendar);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof CalendarAlarm))
            return false;
        CalendarAlarm another = (CalendarAlarm) o;
        return calendar.equals(another.calendar);
    }

    @Override
    public int hashCode() {
        return calendar.hashCode();
    }
}
