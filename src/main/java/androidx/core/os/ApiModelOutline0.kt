/*
 * Groups independent static helpers: casts of an untyped object to platform callback types,
 * builder factories for text-layout and content payloads, an empty method, and a forwarder to the
 * coordinator layout. They share no state and need no call order, and @JvmStatic lets Java call
 * them directly.
 */
package androidx.core.os

import android.content.ClipData
import android.content.Context
import android.content.res.TypedArray
import android.graphics.ImageDecoder.OnHeaderDecodedListener
import android.os.OutcomeReceiver
import android.text.PrecomputedText
import android.text.TextPaint
import android.util.AttributeSet
import android.view.ContentInfo
import androidx.coordinatorlayout.widget.CoordinatorLayout

object ApiModelOutline0 {

    @JvmStatic
    fun toOnHeaderDecodedListener(obj: Any?): OnHeaderDecodedListener? {
        // Null passes through as null, while a non-null object that is not this listener throws
        // ClassCastException.
        return obj as OnHeaderDecodedListener?
    }

    @JvmStatic
    fun toOutcomeReceiver(obj: Any?): OutcomeReceiver<*, *>? {
        // Type arguments are erased at runtime, so only the interface itself is checked.
        return obj as OutcomeReceiver<*, *>?
    }

    @JvmStatic
    fun newParamsBuilder(paint: TextPaint): PrecomputedText.Params.Builder {
        return PrecomputedText.Params.Builder(paint)
    }

    @JvmStatic
    fun newContentInfoBuilder(clip: ClipData, source: Int): ContentInfo.Builder {
        return ContentInfo.Builder(clip, source)
    }

    @JvmStatic
    fun newContentInfoBuilderFrom(payload: ContentInfo): ContentInfo.Builder {
        return ContentInfo.Builder(payload)
    }

    // Intentionally empty.
    @JvmStatic
    fun doNothing() { }

    @JvmStatic
    fun saveStyleableAttributeData(
        parent: CoordinatorLayout,
        context: Context?,
        styleable: IntArray?,
        attrs: AttributeSet?,
        a: TypedArray?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) {
        // Every argument is passed on unchanged, including the nullable ones.
        parent.saveAttributeDataForStyleable(context, styleable, attrs, a, defStyleAttr, defStyleRes)
    }
}
