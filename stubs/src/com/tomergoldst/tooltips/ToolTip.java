// Stand-in for the tooltips library's ToolTip (no served version has setTextAppearance): what a tip says, where, and how it looks.
package com.tomergoldst.tooltips;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class ToolTip {
    public static final int POSITION_ABOVE = 0;
    public static final int ALIGN_CENTER = 0;
    public static final int GRAVITY_CENTER = 0;

    final Context context;
    final View anchorView;
    final ViewGroup rootView;
    final String message;
    final int position;
    final int align;
    final int backgroundColor;
    final int gravity;
    final int textAppearanceStyle;

    private ToolTip(Builder b) {
        context = b.context;
        anchorView = b.anchorView;
        rootView = b.rootView;
        message = b.message;
        position = b.position;
        align = b.align;
        backgroundColor = b.backgroundColor;
        gravity = b.gravity;
        textAppearanceStyle = b.textAppearanceStyle;
    }

    public static class Builder {
        private final Context context;
        private final View anchorView;
        private final ViewGroup rootView;
        private final String message;
        private final int position;
        private int align = ALIGN_CENTER;
        private int backgroundColor;
        private int gravity = GRAVITY_CENTER;
        private int textAppearanceStyle;

        public Builder(Context context, View anchorView, ViewGroup rootView, String message, int position) {
            this.context = context;
            this.anchorView = anchorView;
            this.rootView = rootView;
            this.message = message;
            this.position = position;
        }

        public Builder setAlign(int align) {
            this.align = align;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setTextAppearance(int textAppearanceStyle) {
            this.textAppearanceStyle = textAppearanceStyle;
            return this;
        }

        public ToolTip build() {
            return new ToolTip(this);
        }
    }
}
