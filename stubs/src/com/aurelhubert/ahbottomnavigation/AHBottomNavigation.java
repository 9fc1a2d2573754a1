// Stand-in for AHBottomNavigation (the served versions need the old support library, which does not link beside androidx): a row of icon tabs tinted accent/inactive that reports taps.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends FrameLayout {
    public enum TitleState {
        SHOW_WHEN_ACTIVE, ALWAYS_SHOW, ALWAYS_HIDE
    }

    public interface OnTabSelectedListener {
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private static final int HEIGHT_DP = 56;

    private final List<AHBottomNavigationItem> items = new ArrayList<>();
    private final LinearLayout row;
    private OnTabSelectedListener onTabSelectedListener;
    private int currentItem = 0;
    private int accentColor = 0xFF000000;
    private int inactiveColor = 0xFF747474;
    private boolean forceTint;
    private boolean translucentNavigationEnabled;
    private int notificationBackgroundColor;
    private TitleState titleState = TitleState.SHOW_WHEN_ACTIVE;

    public AHBottomNavigation(Context context) {
        this(context, null);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int height = Math.round(HEIGHT_DP * getResources().getDisplayMetrics().density);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    public void addItem(AHBottomNavigationItem item) {
        items.add(item);
        int position = items.size() - 1;
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(item.drawableRes);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setContentDescription(item.title);
        icon.setOnClickListener(v -> select(position));
        row.addView(icon, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        updateTints();
    }

    public AHBottomNavigationItem getItem(int position) {
        return items.get(position);
    }

    public void setDefaultBackgroundColor(int color) {
        row.setBackgroundColor(color);
    }

    public void setAccentColor(int color) {
        accentColor = color;
        updateTints();
    }

    public void setInactiveColor(int color) {
        inactiveColor = color;
        updateTints();
    }

    public void setForceTint(boolean forceTint) {
        this.forceTint = forceTint;
        updateTints();
    }

    public void setTranslucentNavigationEnabled(boolean enabled) {
        translucentNavigationEnabled = enabled;
    }

    /** Titles are never drawn here; the tabs show their icons only. */
    public void setTitleState(TitleState titleState) {
        this.titleState = titleState;
    }

    public void setNotificationBackgroundColor(int color) {
        notificationBackgroundColor = color;
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        onTabSelectedListener = listener;
    }

    private void select(int position) {
        boolean selectionAllowed = true;
        if (onTabSelectedListener != null) {
            selectionAllowed = onTabSelectedListener.onTabSelected(position, position == currentItem);
        }
        if (selectionAllowed) {
            currentItem = position;
            updateTints();
        }
    }

    private void updateTints() {
        for (int i = 0; i < row.getChildCount(); i++) {
            ImageView icon = (ImageView) row.getChildAt(i);
            icon.setImageTintList(forceTint ? ColorStateList.valueOf(i == currentItem ? accentColor : inactiveColor) : null);
        }
    }
}
