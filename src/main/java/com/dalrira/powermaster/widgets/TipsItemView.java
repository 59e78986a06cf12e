/*
 * Builds a vertical tip item from XML attributes: a title and an image with its own source and
 * background drawables. init reads the attributes first, then inflates the layout into this view
 * and applies them, so everything is fixed at construction; there are no setters.
 */
package com.dalrira.powermaster.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrira.powermaster.R;

public class TipsItemView extends LinearLayout {

    private String mItemTitle;
    private Drawable mImageSrc;
    private Drawable mImageBg;

    public TipsItemView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TipsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TipsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TipsItemView, defStyle, 0);

        // Index 0 is the title, 2 the image source and 1 its background; an absent title gives
        // null, and absent drawables stay null, which leaves the image empty.
        mItemTitle = a.getString(0);

        if (a.hasValue(2)) {
            mImageSrc = a.getDrawable(2);
        }
        if (a.hasValue(1)) {
            mImageBg = a.getDrawable(1);
        }

        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tips_item_view, this, true);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        TextView title = (TextView) findViewById(R.id.tip_item_title);
        // Adds the line_space dimension as extra pixels between title lines, with multiplier 1,
        // and pads the title top and bottom equally.
        title.setLineSpacing(getResources().getDimensionPixelSize(R.dimen.link_summary_line_space), 1);
        int padding = getResources().getDimensionPixelSize(R.dimen.link_summary_padding);
        title.setPadding(0, padding, 0, padding);
        ImageView image = (ImageView) findViewById(R.id.tip_item_image);

        title.setText(mItemTitle);
        // FIT_XY stretches the source to the image bounds, ignoring its aspect ratio.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setImageDrawable(mImageSrc);
        image.setBackground(mImageBg);

    }

}
