package au.jallemex.app.horizontalexpcalendar.common;

import org.joda.time.DateTime;

/**
 * State shared by the calendar widget and its screen.
 */
public class Config {

    /**
     * How the calendar strip shows its days: one week or a whole month.
     */
    public enum ViewPagerType {
        WEEK, MONTH
    }

    /**
     * The selected day at midnight; today until a day is picked.
     */
    public static DateTime selectionDate = new DateTime().withTimeAtStartOfDay();
}
