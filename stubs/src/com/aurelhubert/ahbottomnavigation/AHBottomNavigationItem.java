// Stand-in for AHBottomNavigation's item (the served versions need the old support library, which does not link beside androidx): a title and an icon.
package com.aurelhubert.ahbottomnavigation;

public class AHBottomNavigationItem {
    final String title;
    final int drawableRes;
    private int color;

    public AHBottomNavigationItem(String title, int drawableRes) {
        this.title = title;
        this.drawableRes = drawableRes;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
