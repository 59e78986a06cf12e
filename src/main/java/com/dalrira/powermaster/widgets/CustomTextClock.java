/*
 * Shows the current time as text, formatted by the system's 12- or 24-hour setting, which is read
 * once at construction. While attached to a window it listens for the minute tick, clock changes
 * and time-zone changes, and each of these re-renders the text from one shared Calendar. In
 * 12-hour mode everything after the minutes is drawn with the text appearance passed to
 * setStyleResId.
 */
package com.dalrira.powermaster.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;

public class CustomTextClock extends TextView {
    /**
     * Reused for every render and replaced only when the default time zone may have changed,
     * because a Calendar keeps the zone it was created with.
     */
    private Calendar         mTime;
    private CharSequence     mFormat;
    private boolean         mRegistered;
    private boolean         mIs24HourFormat;
    private int             mStyleId;

    public CustomTextClock(Context context) {
        super(context);
        init();
    }

    public CustomTextClock(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    private void init() {
        createTime();
        chooseFormat();
    }

    private void createTime() {
        mTime = Calendar.getInstance();
    }

    private void chooseFormat() {
        mIs24HourFormat = DateFormat.is24HourFormat(getContext());
        // Neither 24-hour pattern has anything after the minutes, so onTimeChanged skips the span
        // in that mode.
        if (mIs24HourFormat) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mFormat = "k:mm";
            } else {
                mFormat = "H:mm";
            }
        } else {
            mFormat = "h:mm a";
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag stops the receiver from being registered twice. It also lets detach unregister
        // only what was registered, since unregistering an unknown receiver throws.
        if (!mRegistered) {
            mRegistered = true;
            registerReceiver();
            // A new Calendar takes the current default time zone, which may have changed while
            // detached. The text is then rendered at once.
            createTime();
            onTimeChanged();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mRegistered) {
            unregisterReceiver();
            mRegistered = false;
        }
    }

    private void registerReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.setPriority(Integer.MAX_VALUE);
        getContext().registerReceiver(mIntentReceiver, filter);
    }

    private void unregisterReceiver() {
        Context context = getContext();
        context.unregisterReceiver(mIntentReceiver);
    }

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a zone change needs a new Calendar. Tick and time-set broadcasts just reformat
            // the existing one.
            if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                String tz = intent.getStringExtra("time-zone");
                createTime();
            }
            onTimeChanged();
        }
    };

    private void onTimeChanged() {
        mTime.setTimeInMillis(System.currentTimeMillis());

        CharSequence text = DateFormat.format(mFormat, mTime);
        if (mIs24HourFormat) {
            setText(text);
        } else {
            setText(getSpannableText(text));
        }
    }

    public void setStyleResId(int ResId) {
        mStyleId = ResId;
        onTimeChanged();
    }

    private SpannableString getSpannableText(CharSequence text) {
        // Points three characters past the colon, at the first character after the two minute
        // digits. For "10:30 PM" the colon is at 2, so the span covers " PM" from 5 to 8.
        int index = text.toString().indexOf(':') + 3;
        SpannableString spanText = new SpannableString(text);
        // A value below 4 means there is no colon, or the colon is at position 0. A value equal to
        // the length means nothing follows the minutes. Both cases leave the text unstyled.
        if (index > 3 && index < text.length()) {
            spanText.setSpan(new TextAppearanceSpan(getContext(), mStyleId), index, text.length(), Spanned
                    .SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spanText;
    }
}
