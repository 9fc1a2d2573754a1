package au.jallemex.app.hirondelle.date4j;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * An immutable calendar date and time of day with no time zone of its own: year, month (1-12),
 * day, hour, minute, second and nanosecond. The calendar uses it to name a month; a time zone is
 * given only when it is turned into milliseconds.
 */
public final class DateTime implements Serializable {

    private final Integer year;
    private final Integer month;
    private final Integer day;
    private final Integer hour;
    private final Integer minute;
    private final Integer second;
    private final Integer nanosecond;

    public DateTime(Integer year, Integer month, Integer day, Integer hour, Integer minute, Integer second, Integer nanosecond) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.nanosecond = nanosecond;
    }

    public Integer getYear() {
        return year;
    }

    /**
     * 1 for January to 12 for December.
     */
    public Integer getMonth() {
        return month;
    }

    public int getNumDaysInMonth() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * The first day of this month at 00:00:00.000000000.
     */
    public DateTime getStartOfMonth() {
        return new DateTime(year, month, 1, 0, 0, 0, 0);
    }

    /**
     * The last day of this month at 23:59:59.999999999.
     */
    public DateTime getEndOfMonth() {
        return new DateTime(year, month, getNumDaysInMonth(), 23, 59, 59, 999999999);
    }

    /**
     * Milliseconds since 1970 of this date and time read in the given zone. Unset time fields
     * count as 0.
     */
    public long getMilliseconds(TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.clear();
        calendar.set(year, month - 1, day == null ? 1 : day, value(hour), value(minute), value(second));
        return calendar.getTimeInMillis() + value(nanosecond) / 1000000;
    }

    private static int value(Integer field) {
        return field == null ? 0 : field;
    }
}
