/*
 * Checks FitText's wrapping and measuring under Robolectric's legacy graphics, where each
 * character measures one pixel, so view widths read as character counts. CountingTextView counts
 * setText calls, which shows how many layout listeners rewrap a view.
 */
package com.elravik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Paint;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Robolectric's legacy graphics measure one pixel a character, which these widths rely on. */
@RunWith(RobolectricTestRunner.class)
public class FitTextTest {

    /**
     * TextView's setText(CharSequence) forwards to this two-argument overload, so overriding it
     * counts every plain text change.
     */
    private static class CountingTextView extends TextView {
        int mSetTextCalls = 0;

        CountingTextView(Context context) {
            super(context);
        }

        @Override
        public void setText(CharSequence text, BufferType type) {
            mSetTextCalls++;
            super.setText(text, type);
        }
    }

    private static CountingTextView view(int width) {
        CountingTextView view = new CountingTextView(RuntimeEnvironment.getApplication());
        // layout sets the width directly, with no parent measuring the view.
        view.layout(0, 0, width, 100);
        return view;
    }

    @Test
    public void htmlTextIsWrappedNearTheIdealWidthKeepingTheLastTwoWordsTogetherWhileTheyFit() {
        TextView view = view(24);
        // At width 24 the first line ends after "dddd" at 19 characters and the rest, 14
        // characters, keeps "ffff gggg" together; the bold markup does not appear in the shown
        // text.
        FitText.setWrappedText("<b>aaaa bbbb</b> cccc dddd eeee ffff gggg", view, 2, 1, 10);
        assertEquals("aaaa bbbb cccc dddd\neeee ffff gggg", view.getText().toString());

        view.layout(0, 0, 20, 100);
        // Narrowing to 20 and dispatching a global layout makes the view's listener rewrap into
        // three lines.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("aaaa bbbb cccc\ndddd eeee ffff\ngggg", view.getText().toString());

        // An 18-character word cannot be split, so it fills the first line alone, and the final
        // words stay together on the second.
        FitText.setWrappedText("abcdefghijklmnopqr st uv wx", view, 2, 1, 10);
        assertEquals("abcdefghijklmnopqr\nst uv wx", view.getText().toString());
    }

    @Test
    public void boldTagsAreMeasuredWithoutTheirMarkup() {
        Paint paint = new Paint();
        float plain = paint.measureText(" cd");
        paint.setFakeBoldText(true);
        float bold = paint.measureText("ab:");
        // "<b>ab:</b> cd" is 3 + 3 + 4 + 3 = 13 characters. The expected width is "ab:" measured
        // bold plus " cd" measured plain, and the paint must end with fake bold off even though
        // the test switched it on.
        assertEquals(bold + plain, FitText.measureTextWidth("<b>ab:</b> cd", 0, 13, paint), 0.01f);
        assertFalse(paint.isFakeBoldText());
    }

    @Test
    public void rewrappingAgainReplacesTheLayoutListener() {
        CountingTextView view = view(24);
        // Wrapping twice must leave one layout listener: a later layout calls setText exactly
        // once, with the second text.
        FitText.setWrappedText("one two three", view, 0, 1, 10);
        FitText.setWrappedText("four five six", view, 0, 1, 10);
        view.mSetTextCalls = 0;
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1, view.mSetTextCalls);
        assertEquals("four five six", view.getText().toString());
    }
}
