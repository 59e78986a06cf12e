package com.dalrira.powermaster;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.dalrira.powermaster.activities.web.NewsBrowserActivity;
import com.dalrira.powermaster.ads.AdData;
import com.dalrira.powermaster.clean.StatsReporter;
import com.dalrira.powermaster.data.prefs.ConfigPreferences;

/**
 * The gift-box icon of the home screen (position 1) and the lock screens (position 0): it shows the
 * gift-box ad (third card) and opens it on a tap, or, with no ad, opens the gift-box content page.
 */
public class GiftBoxController implements View.OnClickListener {
    private final Activity activity;
    private final ImageView view;
    private final int position;
    private AdData ad;

    public GiftBoxController(Activity activity, ImageView view, int position) {
        this.activity = activity;
        this.view = view;
        this.position = position;
        view.setOnClickListener(this);
    }

    /**
     * A null ad keeps the current icon and makes a tap open the content page.
     */
    public void bindAd(AdData adData) {
        ad = adData;
        if (ad != null) {
            if (ad.getBitmap() != null) {
                view.setImageBitmap(ad.getBitmap());
            }
            ad.getAdInfo().onAdShow(view);
            StatsReporter.reportGiftBoxShow(activity, position, ad.getSource());
        }
    }

    @Override
    public void onClick(View v) {
        if (ad != null) {
            ad.getAdInfo().onAdClicked(activity, v, -1, -1, -1, -1);
            StatsReporter.reportGiftBoxClick(activity, position, ad.getSource());
        } else {
            Intent intent = new Intent(activity, NewsBrowserActivity.class);
            intent.putExtra("url", ConfigPreferences.getInstance(activity).getGiftBoxCntUrl());
            intent.putExtra("GiftBoxWebView", position);
            activity.startActivity(intent);
        }
    }
}
