// Stand-in for the tooltips library's ToolTipsManager (no served version has setTextAppearance): shows a tip as a TextView in the root, centred above its anchor.
package com.tomergoldst.tooltips;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;

/**
 * Places each tip centred above its anchor whatever position the tip asks for, unlike the library,
 * which also offers below, left-of and right-of placements.
 */
public class ToolTipsManager {
    private final Map<View, View> tipsByAnchor = new HashMap<>();

    public View show(ToolTip tip) {
        findAndDismiss(tip.anchorView);
        TextView view = new TextView(tip.context);
        view.setText(tip.message);
        view.setGravity(Gravity.CENTER);
        if (tip.textAppearanceStyle != 0) {
            view.setTextAppearance(tip.textAppearanceStyle);
        }
        view.setBackgroundColor(tip.backgroundColor);
        tip.rootView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Rect anchor = new Rect();
        tip.anchorView.getDrawingRect(anchor);
        tip.rootView.offsetDescendantRectToMyCoords(tip.anchorView, anchor);
        view.setX(anchor.centerX() - view.getMeasuredWidth() / 2f);
        view.setY(anchor.top - view.getMeasuredHeight());
        tipsByAnchor.put(tip.anchorView, view);
        return view;
    }

    public boolean findAndDismiss(View anchorView) {
        View view = tipsByAnchor.remove(anchorView);
        if (view == null) {
            return false;
        }
        ((ViewGroup) view.getParent()).removeView(view);
        return true;
    }
}
