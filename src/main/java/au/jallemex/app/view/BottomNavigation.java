/*
 * Inflates a three-item bar and pairs each item by index with a screen class. A tap starts that
 * screen with no transition unless the hosting context already is one, and setSelectedItem bolds
 * the item whose class matches.
 */
package au.jallemex.app.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.activity.CalendarActivity;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.profile.ProfileActivity;

/**
 * The contractor's bottom bar: dashboard, calendar and profile. A tap opens that screen unless it
 * is the one showing.
 */
public class BottomNavigation extends LinearLayout {

    private final TextView[] items = new TextView[3];
    /**
     * This array is in the same order as items: index 0 is dashboard, 1 calendar and 2 profile.
     * The two arrays and the ids assigned below must stay aligned.
     */
    private final Class<?>[] screens = {ContractorDashBoardNew.class, CalendarActivity.class, ProfileActivity.class};

    public BottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.bottom_navigation, this, true);
        items[0] = findViewById(R.id.bottom_nav_dashboard);
        items[1] = findViewById(R.id.bottom_nav_calendar);
        items[2] = findViewById(R.id.bottom_nav_profile);
        for (int i = 0; i < items.length; i++) {
            // Copied into a local because the lambda cannot capture the changing loop variable.
            Class<?> screen = screens[i];
            items[i].setOnClickListener(v -> {
                // The check is made on getContext() itself, so it only matches when the bar's
                // context is the activity and not a wrapper around it.
                if (!screen.isInstance(getContext())) {
                    getContext().startActivity(new Intent(getContext(), screen));
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).overridePendingTransition(0, 0);
                    }
                }
            });
        }
    }

    /**
     * Marks the item of the screen this bar is on.
     */
    public void setSelectedItem() {
        for (int i = 0; i < items.length; i++) {
            boolean selected = screens[i].isInstance(getContext());
            items[i].setSelected(selected);
            items[i].setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
