/*
 * Checks that the ApiModelOutline0 builder helpers pass their inputs through. A ContentInfo built
 * from a clip keeps that same clip instance and its source, a builder started from that
 * ContentInfo keeps the source, and a params builder keeps the given paint's text size.
 */
package androidx.core.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.ClipData;
import android.text.TextPaint;
import android.view.ContentInfo;

import au.jallemex.app.AppTestCase;

import org.junit.Test;

public class ApiModelOutline0Test extends AppTestCase {

    @Test
    public void buildersCarryWhatTheyAreGiven() {
        ClipData clip = ClipData.newPlainText("label", "text");
        ContentInfo info = ApiModelOutline0.newContentInfoBuilder(clip, ContentInfo.SOURCE_CLIPBOARD).build();
        assertSame(clip, info.getClip());
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, info.getSource());
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, ApiModelOutline0.newContentInfoBuilderFrom(info).build().getSource());

        TextPaint paint = new TextPaint();
        paint.setTextSize(21f);
        // The zero delta demands exactly the 21f that was set on the paint.
        assertEquals(21f, ApiModelOutline0.newParamsBuilder(paint).build().getTextPaint().getTextSize(), 0f);
    }
}
