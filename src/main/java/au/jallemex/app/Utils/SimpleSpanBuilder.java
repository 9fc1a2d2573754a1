package au.jallemex.app.Utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * Builds a text piece by piece, each piece with its own spans (colour, size, ...).
 */
public class SimpleSpanBuilder {
    private final SpannableStringBuilder builder = new SpannableStringBuilder();

    public SimpleSpanBuilder append(CharSequence text, Object... spans) {
        int start = builder.length();
        builder.append(text);
        for (Object span : spans) {
            builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    public SpannableStringBuilder build() {
        return builder;
    }
}
