/*
 * Holds the child views of one ad card, looked up according to the view type passed by
 * RecyclerAdapter.createHolder. Type 2011 fills the separate icon, image, title, description,
 * button and mark views; 2014 fills only the container; 2017 does one or the other depending on
 * the package name, matching the layout createHolder chose. Fields a type does not use stay null,
 * so binders must read the ones that match viewType.
 */
package com.dalrira.powermaster.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.powermaster.R;

/**
 * Recycler view holder for ad cards.
 */
public class RecyclerViewHolder extends RecyclerView.ViewHolder {
    public ImageView adIcon ;
    public ImageView adImage;
    public TextView adTitle;
    public TextView adDesc;
    public TextView adButton;
    public TextView adMarkText;
    public ViewGroup adContainer;
    public View rootView;
    /**
     * Kept so that binders can tell which of the fields above have been set.
     */
    public int viewType;

    public RecyclerViewHolder(View view, int viewType) {
        super(view);
        this.viewType = viewType;
        switch (viewType) {
            case 2011:
                rootView = view;
                adIcon = (ImageView) view.findViewById(R.id.adv_icon);
                adImage = (ImageView) view.findViewById(R.id.adv_image);
                adTitle = (TextView) view.findViewById(R.id.adv_title);
                adDesc = (TextView) view.findViewById(R.id.adv_desc);
                adButton = (TextView) view.findViewById(R.id.adv_btn);
                adMarkText = (TextView) view.findViewById(R.id.ad_mark);
                break;
            case 2014:
                adContainer = (ViewGroup) view.findViewById(R.id.adv_container);
                break;
            case 2017:
                // This check must match the isIntlPackage test in RecyclerAdapter.createHolder;
                // otherwise the lookups run against the other layout and return null.
                if ("com.dalrira.powermasterintl".equals(view.getContext().getPackageName())) {
                    adContainer = (ViewGroup) view.findViewById(R.id.adv_container);
                } else {
                    rootView = view;
                    adIcon = (ImageView) view.findViewById(R.id.adv_icon);
                    adImage = (ImageView) view.findViewById(R.id.adv_image);
                    adTitle = (TextView) view.findViewById(R.id.adv_title);
                    adDesc = (TextView) view.findViewById(R.id.adv_desc);
                    adButton = (TextView) view.findViewById(R.id.adv_btn);
                    adMarkText = (TextView) view.findViewById(R.id.ad_mark);
                }
                break;

            default:
                break;
        }
    }
}
