/*
 * Shrinks the text one pixel at a time during measuring until one line fits the width inside the
 * padding, never going below 8 pixels. The largest size allowed is kept in maxTextSize, which is
 * the last size given to setTextSize or the size from the layout.
 */
package net.synoto.android.render;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line TextView that shrinks its text until it fits the view's width. The size set on it is
 * the largest it uses.
 */
public class AutoResizeTextView extends AppCompatTextView {

    /** Text is never shrunk below this size, in pixels. */
    private static final float MIN_TEXT_SIZE_PX = 8;

    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
        setMaxLines(1);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Records the new largest size before the layout request refits the text.
        maxTextSize = getTextSize();
        requestLayout();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // With an unspecified width the spec size can be 0, so fitting is skipped.
        if (width > 0 && maxTextSize > 0) {
            fitText(width);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void fitText(int width) {
        String text = getText().toString();
        // Sizes are tried on a copy, which leaves the view's own paint untouched.
        Paint paint = new Paint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Example: with a 40px ceiling, text 250px wide in 200px of room shrinks until it fits or
        // reaches 8px, and it stays at 8 even if still too wide.
        while (size > MIN_TEXT_SIZE_PX && paint.measureText(text) > width) {
            size -= 1;
            paint.setTextSize(size);
        }
        // Calling super keeps maxTextSize as the ceiling.
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
