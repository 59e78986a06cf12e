/*
 * Shows text cut to the view's maximum line count, with "..." at the start, middle or end
 * depending on the ellipsize mode. Any outside text change saves the full string in originalText
 * and marks the view stale. The next onDraw then rebuilds the shortened string. It measures
 * candidates with StaticLayout until one fits the line limit, writes the result back through
 * setText while programmaticChange is set, and tells listeners when the ellipsized state flips.
 */
package com.dalrira.news.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EllipsizedTextView extends TextView {
    /**
     * Marker that every truncation branch joins to the kept text; its own width counts when
     * fitting.
     */
    public static String ELLIPSIS_TEXT = "...";
    private final List<EllipsizeListener> ellipsizeListeners = new ArrayList();
    private boolean isEllipsized;
    private boolean isStale;
    /**
     * Full text as last set from outside; each truncation pass starts again from it.
     */
    private String originalText;
    /**
     * Set only around ellipsize's own setText, so onTextChanged keeps originalText instead of
     * replacing it with the shortened copy.
     */
    private boolean programmaticChange;
    /**
     * Kept so createLayout measures with the same spacing as the view; 1.0 and 0.0 match the
     * default when setLineSpacing is never called.
     */
    private float spacingMult = 1.0F;
    private float spacingAdd = 0.0F;

    public EllipsizedTextView(Context context) {
        super(context);
    }

    public EllipsizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        this.spacingAdd = add;
        this.spacingMult = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Truncated text set by ellipsize() arrives here too; without this guard the next pass
        // would shorten the already shortened string.
        if (!this.programmaticChange) {
            this.originalText = text.toString();
            this.isStale = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Truncation waits until drawing, when getWidth() in createLayout holds the measured
        // width.
        if (this.isStale) {
            ellipsize();
        }
        super.onDraw(canvas);
    }

    /**
     * Text is left as originalText when getMaxLines() gives -1, when the layout already fits, or
     * when the mode is none of START, END or MIDDLE.
     */
    private void ellipsize() {
        int maxLines = getMaxLines();
        String text = this.originalText;
        boolean etest = false;
        TextUtils.TruncateAt ellipsize;
        int end;
        if (maxLines != -1) {
            StaticLayout staticlayout = createLayout(this.originalText);
            int lineCount = staticlayout.getLineCount();
            if (lineCount > maxLines) {
                etest = true;
                ellipsize = getEllipsize();
                if (ellipsize == TextUtils.TruncateAt.START) {
                    int start = maxLines;
                    start = lineCount - start - 1;
                    start = staticlayout.getLineStart(start);
                    text = this.originalText;
                    String substring = text.substring(start).trim();
                    // Each failed fit drops the leading word, or one character when no space is
                    // left, then retries with the marker in front.
                    for (text = ELLIPSIS_TEXT + substring; createLayout(text).getLineCount() > maxLines; text = ELLIPSIS_TEXT + substring) {
                        start = substring.indexOf(' ');
                        if (start == -1) {
                            substring = substring.substring(1);
                        } else {
                            substring = substring.substring(start + 1);
                        }
                    }
                    text = ELLIPSIS_TEXT + substring;
                } else if (ellipsize == TextUtils.TruncateAt.END) {
                    int end1 = staticlayout.getLineEnd(maxLines - 1);
                    String substring = this.originalText.substring(0, end1).trim();
                    // Drops the trailing word, or one character if no space remains, until text
                    // plus marker fits.
                    for (text = substring + ELLIPSIS_TEXT; createLayout(text).getLineCount() > maxLines; text = substring + ELLIPSIS_TEXT) {
                        end1 = substring.lastIndexOf(' ');
                        if (end1 == -1) {
                            substring = substring.substring(0, substring.length() - 1);
                        } else {
                            substring = substring.substring(0, end1);
                        }
                    }
                    text = substring + ELLIPSIS_TEXT;
                } else {
                    text = this.originalText;
                    if (ellipsize == TextUtils.TruncateAt.MIDDLE) {
                        // Head runs to the end of line maxLines / 2. With a text length of 200 and
                        // a head ending at 80, the tail starts at 200 - 80 + 1 = 121 and keeps the
                        // last 79 characters.
                        end = maxLines / 2;
                        int start1 = staticlayout.getLineEnd(end);
                        int start = lineCount - 1;
                        start = staticlayout.getLineEnd(start) - start1 + 1;
                        // Alternately shorten the tail and the head until the text fits
                        boolean b = false;
                        String substring = this.originalText.substring(0, start1).trim();
                        String tail = this.originalText.substring(start).trim();
                        for (text = substring + ELLIPSIS_TEXT + tail; createLayout(text).getLineCount() > maxLines; text = substring + ELLIPSIS_TEXT + tail) {
                            if (b) {
                                end = substring.lastIndexOf(' ');
                                if (end == -1) {
                                    substring = substring.substring(0, substring.length() - 1);
                                    b = false;
                                } else {
                                    substring = substring.substring(0, end);
                                    b = false;
                                }
                            } else {
                                end = tail.indexOf(' ');
                                if (end == -1) {
                                    tail = tail.substring(1);
                                } else {
                                    tail = tail.substring(end + 1);
                                }
                                b = true;
                            }
                        }
                        text = substring + ELLIPSIS_TEXT + tail;
                    }
                }
            }
        }

        // Skipping an unchanged string avoids a needless setText.
        if (!text.equals(getText())) {
            this.programmaticChange = true;

            try {
                setText(text);
            } finally {
                this.programmaticChange = false;
            }
        }

        this.isStale = false;
        // Listeners hear only transitions, not every redraw that reaches the same result.
        if (etest != this.isEllipsized) {
            this.isEllipsized = etest;
            Iterator iterator = this.ellipsizeListeners.iterator();

            while (iterator.hasNext()) {
                EllipsizedTextView.EllipsizeListener itest = (EllipsizedTextView.EllipsizeListener) iterator.next();
                itest.onEllipsizeChanged(etest);
            }
        }

    }

    /**
     * Reads TextView's private maxMode, maximum and LINES fields through reflection; returns the
     * maximum only when the limit is set in lines.
     */
    @Override
    public int getMaxLines() {
        try {
            Field mMaxMode = TextView.class.getDeclaredField("mMaxMode");
            mMaxMode.setAccessible(true);
            int maxMode = mMaxMode.getInt(this);
            Field mMaximum = TextView.class.getDeclaredField("mMaximum");
            mMaximum.setAccessible(true);
            int mMaximumValue = mMaximum.getInt(this);

            Field field = TextView.class.getDeclaredField("LINES");
            field.setAccessible(true);
            int LINESValue = field.getInt(this);
            if (maxMode == LINESValue) {
                return mMaximumValue;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // -1 also covers a reflection failure, which turns truncation off.
        return -1;
    }

    /**
     * Width available for text is the view width minus horizontal padding; the layout uses the
     * same paint and spacing as the view.
     */
    private StaticLayout createLayout(String text) {
        return new StaticLayout(text, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(), Layout.Alignment.ALIGN_NORMAL, this.spacingMult, this.spacingAdd, false);
    }

    public interface EllipsizeListener {
        void onEllipsizeChanged(boolean ellipsize);
    }
}
