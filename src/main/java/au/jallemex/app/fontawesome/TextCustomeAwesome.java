package au.jallemex.app.fontawesome;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view drawn with the Font Awesome icon font from the app's assets, so icon characters in
 * its text show as icons. The typeface is loaded once.
 */
public class TextCustomeAwesome extends AppCompatTextView {
    private static final String FONT_PATH = "fonts/fontawesome-webfont.ttf";
    private static Typeface typeface;

    public TextCustomeAwesome(Context context) {
        super(context);
        init(context);
    }

    public TextCustomeAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TextCustomeAwesome(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), FONT_PATH);
        }
        setTypeface(typeface);
    }
}
