/*
 * Hides the platform cursor and instead paints a solid bar at the caret while the field is focused
 * and nothing is selected, drawn in the current text colour.
 */
package app.garvibex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.widget.EditText;

/**
 * Replaces the platform's blinking cursor with a steady caret drawn at the
 * selection point.
 */
public class FixedCursorEditText extends EditText {

    private final Paint bar = new Paint();

    public FixedCursorEditText(Context c) {
        super(c);
        setCursorVisible(false);
        bar.setColor(getCurrentTextColor());
    }

    @Override public void setTextColor(int c) {
        super.setTextColor(c);
        bar.setColor(c);
    }

    @Override protected void onSelectionChanged(int start, int end) {
        super.onSelectionChanged(start, end);
        // Forces onDraw so the bar moves with the caret.
        invalidate();
    }

    @Override protected void onFocusChanged(boolean focused, int dir, Rect prev) {
        super.onFocusChanged(focused, dir, prev);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        int pos = getSelectionStart();
        // Nothing is drawn for a range selection or before a layout exists.
        if (layout == null || !isFocused() || pos < 0 || pos != getSelectionEnd()) return;
        int line = layout.getLineForOffset(pos);
        // Layout coordinates exclude padding, so the padding offsets place the bar inside the
        // view.
        float x = layout.getPrimaryHorizontal(pos) + getCompoundPaddingLeft();
        float top = layout.getLineTop(line) + getExtendedPaddingTop();
        float bottom = layout.getLineBottom(line) + getExtendedPaddingTop();
        // Width is 2 dp but never below 2 px.
        float w = Math.max(2f, getResources().getDisplayMetrics().density * 2f);
        canvas.drawRect(x, top, x + w, bottom, bar);
    }
}
