package com.elravik.util;

import android.graphics.Paint;
import android.os.Build;
import android.text.Html;
import android.text.TextPaint;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public abstract class FitText {

    private static final String TAG = "FitText";

    public static float measureTextWidth(String text, int start, int end, Paint paint) {
        float width = 0;
        while (start < end) {
            // A tag turns fake bold on when its next character is 'b', and off otherwise. So
            // "<b>ab:</b> cd" measures "ab:" in bold and " cd" plain.
            if (text.charAt(start) == '<') {
                if (start + 1 < end) {
                    boolean isBold = text.charAt(start + 1) == 'b';
                    paint.setFakeBoldText(isBold);
                }
                int closeTag = text.indexOf('>', start);
                if (closeTag != -1 && closeTag <= end) {
                    start = closeTag + 1;
                } else {
                    start = end;
                }
            }
            int nextOpenTag = text.indexOf('<', start);
            if (nextOpenTag == -1 || nextOpenTag > end) {
                nextOpenTag = end;
            }
            width += paint.measureText(text, start, nextOpenTag);
            start = nextOpenTag;
        }
        // The paint belongs to the TextView, so bold is reset before returning to leave later
        // drawing unaffected.
        paint.setFakeBoldText(false);
        return width;
    }

    private static String wrapForGoodness(String text, TextView textView, float horizontalPadding, int softMinLines, int softMaxLines) {

        // TextPaint for measuring text
        TextPaint paint = textView.getPaint();

        // The TextView width, minus padding
        float totalWidth = textView.getWidth() - (2 * horizontalPadding);

        // Measure the total width of the text
        float totalMeasuredWidth = measureTextWidth(text, 0, text.length(), paint);

        // Estimate the awesome line width
        float lines = (int)Math.ceil(totalMeasuredWidth / totalWidth);
        lines = Math.min(lines, softMaxLines);
        lines = Math.max(lines, softMinLines);
        float awesomeWidth = totalMeasuredWidth / lines;
        awesomeWidth = Math.min(awesomeWidth, totalWidth);

        // Before the first layout getWidth() is 0, so the text is returned unwrapped. Empty text
        // measures 0 and takes the same path.
        if (totalWidth <= 0 || awesomeWidth <= 0) {
            return text;
        }

        // Break up by words, requesting a new line at first opportunity.
        // We allow one-word-longer lines than we should before inserting the new line,
        // but no wrapped line can be longer than the width of the textView.
        StringBuilder fixed = new StringBuilder(text.length());
        float lineWidth = 0;
        int a = 0;
        while (a < text.length()) {
            // Each segment [a, b) starts at the space before its word (except for the first word),
            // so the line width includes the gaps. It is measured from the start of the text, so
            // that a bold run opened before a still counts as bold.
            int b = text.indexOf(' ', a + 1);
            if (b == -1) {
                b = text.length();
            }
            float newLineWidth = lineWidth + measureTextWidth(text, 0, b, paint) - measureTextWidth(text, 0, a, paint);
            boolean appendWord;
            boolean breakLine;
            if (newLineWidth <= awesomeWidth) {
                appendWord = true;
                breakLine = false;
            } else {
                // A word wider than the view still goes whole onto a line of its own.
                appendWord = newLineWidth <= totalWidth || lineWidth == 0;
                breakLine = true;
            }
            // The last two words are kept together: once no space follows the next word, breaks are
            // suppressed while the line still fits the view width (or the word starts the line).
            if (text.indexOf(' ', b + 1) == -1 && (newLineWidth <= totalWidth || lineWidth == 0)) {
                // Near the end of the text: append without breaking the line.
                appendWord = true;
                breakLine = false;
            }
            if (appendWord) {
                fixed.append(text, a, b);
                lineWidth = newLineWidth;
                a = b;
            }
            if (breakLine) {
                fixed.append("<br>");
                lineWidth = 0;
                // Skipping one character drops the space that the break replaces. A word that did
                // not fit is measured again on the next pass, without its leading space.
                a = a + 1;
            }
        }
        return fixed.toString();
    }

    /**
     * Pre-wrap text at word boundaries, and re-wrap it on every global layout pass.
     */
    public static void setWrappedText(String text, TextView textView, float horizontalPadding, int softMinLines, int softMaxLines) {

        if (text == null) {
            throw new IllegalArgumentException("text");
        }
        if (textView == null) {
            throw new IllegalArgumentException("textview");
        }

        // Remove the listener previously registered for this view
        ViewTreeObserver vto = textView.getViewTreeObserver();
        // The view's tag holds the wrapping listener. Any other tag type fails this cast.
        // Replacing the listener on each call keeps repeated calls from piling listeners up.
        ViewTreeObserver.OnGlobalLayoutListener oldListener = (ViewTreeObserver.OnGlobalLayoutListener)textView.getTag();
        if (oldListener != null) {
            if (Build.VERSION.SDK_INT >= 16) {
                vto.removeOnGlobalLayoutListener(oldListener);
            } else {
                // This is the removal method's name before API 16.
                vto.removeGlobalOnLayoutListener(oldListener);
            }
        }

        // After layout, re-generate text with new wrap.
        // This re-wraps at the view's current width on every global layout pass.
        ViewTreeObserver.OnGlobalLayoutListener newListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                String wrappedText = wrapForGoodness(text, textView, horizontalPadding, softMinLines, softMaxLines);
                textView.setText(Html.fromHtml(wrappedText));
            }
        };
        vto.addOnGlobalLayoutListener(newListener);
        textView.setTag(newListener);

        // Apply the wrap once right away
        newListener.onGlobalLayout();
    }

    public static float estimateHeight(String text, TextView textView, int softMaxLines) {
        // Each line of text is assumed to have height getLineHeight()
        String[] lines = text.split("<br>");
        int numLines = lines.length;
        numLines = Math.min(numLines, softMaxLines);
        return (float)textView.getLineHeight() * numLines;
    }

}
