package au.jallemex.app.horizontalexpcalendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.controller.Controller;
import au.jallemex.app.horizontalexpcalendar.common.Config;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A calendar strip above a content area: one week (or, after a tap on the title, the whole month)
 * of day cells with arrows to page, a dot on days that have bookings, estimates or unavailable
 * times, and the selected day highlighted. Views declared inside it in a layout go into the content
 * area below the strip. Its first child holds the header and a CoordinatorLayout whose first child
 * is the AppBarLayout with the day cells, so a screen can collapse the strip.
 */
public class HorizontalExpCalendar extends FrameLayout {

    public interface HorizontalExpCalListener {
        void onCalendarScroll(DateTime date);

        void onDateSelected(DateTime date);

        void onChangeViewPager(Config.ViewPagerType viewType);
    }

    private static final int ROWS = 6;
    private final ViewGroup root;
    private final ViewGroup content;
    private final LinearLayout days;
    private final TextView title;
    private final Set<LocalDate> marks = new HashSet<>();
    private HorizontalExpCalListener listener;
    private boolean showEstimates;
    private Config.ViewPagerType viewType = Config.ViewPagerType.WEEK;
    /**
     * A day in the shown week or month.
     */
    private LocalDate shown;

    public HorizontalExpCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Config.selectionDate = new DateTime().withTimeAtStartOfDay();
        shown = Config.selectionDate.toLocalDate();
        root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.horizontal_exp_calendar, this, false);
        addView(root);
        content = root.findViewById(R.id.hec_content);
        days = root.findViewById(R.id.hec_days);
        title = root.findViewById(R.id.hec_title);
        root.findViewById(R.id.hec_prev).setOnClickListener(v -> page(-1));
        root.findViewById(R.id.hec_next).setOnClickListener(v -> page(1));
        title.setOnClickListener(v -> {
            viewType = viewType == Config.ViewPagerType.WEEK ? Config.ViewPagerType.MONTH : Config.ViewPagerType.WEEK;
            draw();
            if (listener != null) {
                listener.onChangeViewPager(viewType);
            }
        });
        for (int row = 0; row < ROWS; row++) {
            LinearLayout line = new LinearLayout(context);
            for (int col = 0; col < 7; col++) {
                TextView cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(0, 12, 0, 12);
                cell.setOnClickListener(v -> select((LocalDate) v.getTag()));
                line.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            days.addView(line);
        }
        draw();
    }

    /**
     * Moves the views declared inside this widget in a layout into the content area.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        while (getChildCount() > 1) {
            View child = getChildAt(1);
            removeViewAt(1);
            content.addView(child);
        }
    }

    public void setHorizontalExpCalListener(boolean showEstimates, HorizontalExpCalListener listener) {
        this.showEstimates = showEstimates;
        this.listener = listener;
        renderCustomMarks(new au.jallemex.app.hirondelle.date4j.DateTime(shown.getYear(), shown.getMonthOfYear(), 1, 0, 0, 0, 0));
    }

    /**
     * Shows and selects the given day, and tells the listener.
     */
    public void setDateSelected(DateTime date) {
        shown = date.toLocalDate();
        renderCustomMarks(new au.jallemex.app.hirondelle.date4j.DateTime(shown.getYear(), shown.getMonthOfYear(), 1, 0, 0, 0, 0));
        select(shown);
    }

    /**
     * Replaces the marks of the given date's month with the days that have entries in the
     * database.
     */
    public void renderCustomMarks(au.jallemex.app.hirondelle.date4j.DateTime month) {
        List<Date> dates = Controller.allBookingsAndUnavailableDatesByMonth(month, showEstimates);
        Iterator<LocalDate> it = marks.iterator();
        while (it.hasNext()) {
            LocalDate day = it.next();
            if (day.getYear() == month.getYear() && day.getMonthOfYear() == month.getMonth()) {
                it.remove();
            }
        }
        for (Date date : dates) {
            marks.add(LocalDate.fromDateFields(date));
        }
        draw();
    }

    public void addMarks(Date date) {
        marks.add(LocalDate.fromDateFields(date));
        draw();
    }

    public void removeMarks(Date date) {
        marks.remove(LocalDate.fromDateFields(date));
        draw();
    }

    private void select(LocalDate day) {
        Config.selectionDate = day.toDateTimeAtStartOfDay();
        shown = day;
        draw();
        if (listener != null) {
            listener.onDateSelected(Config.selectionDate);
        }
    }

    private void page(int step) {
        shown = viewType == Config.ViewPagerType.WEEK ? shown.plusWeeks(step) : shown.plusMonths(step).withDayOfMonth(1);
        draw();
        if (listener != null) {
            listener.onCalendarScroll(firstShownDay().toDateTimeAtStartOfDay());
        }
    }

    private LocalDate firstShownDay() {
        LocalDate from = viewType == Config.ViewPagerType.WEEK ? shown : shown.withDayOfMonth(1);
        // Weeks start on Sunday (Joda numbers Monday 1 to Sunday 7).
        return viewType == Config.ViewPagerType.WEEK ? from.minusDays(from.getDayOfWeek() % 7) : from;
    }

    private void draw() {
        LocalDate first = firstShownDay();
        LocalDate cellDay = first.minusDays(first.getDayOfWeek() % 7);
        LocalDate today = LocalDate.now();
        LocalDate selected = Config.selectionDate.toLocalDate();
        title.setText(first.toString("MMMM yyyy"));
        for (int row = 0; row < ROWS; row++) {
            LinearLayout line = (LinearLayout) days.getChildAt(row);
            boolean visible = row == 0 || (viewType == Config.ViewPagerType.MONTH && cellDay.getMonthOfYear() == first.getMonthOfYear());
            line.setVisibility(visible ? View.VISIBLE : View.GONE);
            for (int col = 0; col < 7; col++) {
                TextView cell = (TextView) line.getChildAt(col);
                cell.setTag(cellDay);
                cell.setText(cellDay.toString("EEE") + "\n" + cellDay.getDayOfMonth() + "\n" + (marks.contains(cellDay) ? "\u2022" : " "));
                cell.setTypeface(null, cellDay.equals(today) ? Typeface.BOLD : Typeface.NORMAL);
                cell.setBackgroundColor(cellDay.equals(selected) ? Color.parseColor("#cfe3f7") : Color.TRANSPARENT);
                cellDay = cellDay.plusDays(1);
            }
        }
    }
}
