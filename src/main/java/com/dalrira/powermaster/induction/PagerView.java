/*
 * One page of the tips pager, showing an illustration, a title and a description. It inflates one
 * of two layouts chosen by the locale's language, and its setters take resource ids that are
 * resolved by the views.
 */
package com.dalrira.powermaster.induction;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.powermaster.R;

import java.util.Locale;

public class PagerView extends FrameLayout {
    private TextView mTipContent;
    private TextView mTipTitle;
    private ImageView mIllustrationImage;

    public PagerView(Context context) {
        this(context, null);
    }

    public PagerView(Context context, AttributeSet attrs) {
        this(context, null, 0);
    }

    public PagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The Tibetan language code selects a special page layout.
        Locale locale = context.getResources().getConfiguration().locale;
        int layoutResId;
        if ("bo".equals(locale.getLanguage())) /* for tibet */ {
            layoutResId = R.layout.induction_pager_view_special;
        } else {
            layoutResId = R.layout.induction_pager_view;
        }

        // Inflating with this as the root attaches the layout inside the FrameLayout, which lets
        // the following findViewById calls find its children.
        inflate(context, layoutResId, this);
        mTipContent = (TextView) findViewById(R.id.tips_desc);
        mTipTitle = (TextView) findViewById(R.id.tips_title);
        mIllustrationImage = (ImageView) findViewById(R.id.illustration_image);
    }


    /**
     * setText(int) treats the id as a string resource, not as a number to display.
     */
    public void setTipContent(int id) {
        mTipContent.setText(id);
    }

    public void setIllustrationImage(int id) {
        mIllustrationImage.setImageResource(id);
    }

    public void setTipTitle(int resourceId) {
        mTipTitle.setText(resourceId);
    }
}
