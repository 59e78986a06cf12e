/*
 * Shows ad cards in a RecyclerView and toggles between that view and a separate empty view as
 * items come and go. Items are added only through replaceItems, which clears the list first, so it
 * holds at most one AdData. Each item's ad type is also its view type, so createHolder and
 * RecyclerViewHolder choose the layout and child views from the same three values, 2011, 2014 and
 * 2017. Each AdData is bound once, since its loaded flag is set after binding and later binds skip
 * it. The screen shape found in the constructor decides which margins get adjusted.
 */
package com.dalrira.powermaster.recyclerview;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.ads.AdData;
import com.dalrira.powermaster.ads.AdHelper;
import com.dalrira.powermaster.ads.AdViewHelper;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.clean.PowerMasterUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycler view adapter for ad cards.
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
    private Activity activity;
    private LayoutInflater inflater;
    private RecyclerView recyclerView;
    private View emptyView;
    /**
     * True when height divided by width is below 2; then only the empty view's top margin is
     * adjusted, otherwise the RecyclerView gets a fixed bottom margin once in the constructor.
     */
    private boolean compactScreen;
    /**
     * Top margin given to the empty view once the list becomes empty; it stays 0 unless the screen
     * is compact.
     */
    private int chargeViewTopMargin;
    private boolean isIntlPackage;

    private List<AdData> items = new ArrayList<>();

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    /**
     * The RecyclerView's layout params are cast to LinearLayout.LayoutParams, so its parent has to
     * be a LinearLayout; the same holds for emptyView in setEmptyViewTopMargin.
     */
    public RecyclerAdapter(Activity activity, RecyclerView view, View emptyView) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        recyclerView = view;
        this.emptyView = emptyView;

        compactScreen = checkScreenRatio();
        if (!compactScreen) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)recyclerView.getLayoutParams();
            params.bottomMargin = activity.getResources()
                    .getDimensionPixelSize(R.dimen.adv_bottom_margin);
            recyclerView.setLayoutParams(params);
        } else {
            chargeViewTopMargin = activity.getResources()
                    .getDimensionPixelSize(R.dimen.charge_view_top_margin);
        }
        // Decides which layout createHolder inflates for view type 2017.
        isIntlPackage = "com.dalrira.powermasterintl".equals(activity.getPackageName());
    }

    /**
     * Uses the real display metrics; for example 1080x1920 gives about 1.78, which counts as
     * compact, while 1080x2160 gives exactly 2.0, which does not.
     */
    private boolean checkScreenRatio() {
        DisplayMetrics dm = PowerMasterUtils.getRealMetrics2(activity);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        return (float) height / width < 2f;
    }

    /**
     * Types 2011 and 2014 have fixed layouts; 2017 uses the hola holder layout under the intl
     * package and adv_content otherwise. Other view types get no holder and return null.
     */
    public RecyclerViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        RecyclerViewHolder holder = null;

        if (viewType == 2011) {
            itemView = inflater.inflate(R.layout.adv_content, parent, false);
            holder = new RecyclerViewHolder(itemView, viewType);
        } else if (viewType == 2014) {
            itemView = inflater.inflate(R.layout.hola_adv_holder, parent, false);
            holder = new RecyclerViewHolder(itemView, viewType);
        } else if (viewType == 2017) {
            itemView = isIntlPackage ? inflater.inflate(R.layout.hola_adv_holder, parent, false) :
                    inflater.inflate(R.layout.adv_content, parent, false);
            holder = new RecyclerViewHolder(itemView, viewType);
        }
        return holder;
    }

    /**
     * 2011 and 2014 bind and report through AdViewHelper with the holder, and 2017 through
     * AdHelper; each path first clears the application's first card and binds only if the data is
     * not yet loaded.
     */
    public void bindHolder(RecyclerViewHolder holder, int position) {
        AdData adData = items.get(position);
        int adType = adData.getAdType();
        if (adType == 2011) {

            if (!adData.isLoaded()) {
                if (Constants.DBG) {
                    Log.i(Constants.TAG, "------ onBindViewHolder -------");
                }
                ((PowerMasterApplication)activity.getApplication()).setFirstCard(null);
                AdViewHelper.bindAdView(activity, holder, adData);
                AdViewHelper.reportShow(activity, holder, adData);
                adData.setLoaded(true);
            }
        } else if (adType == 2014) {

            if (!adData.isLoaded()) {
                ((PowerMasterApplication)activity.getApplication()).setFirstCard(null);
                AdViewHelper.bindAdView(activity, holder, adData);
                AdViewHelper.reportShow(activity, holder, adData);
                adData.setLoaded(true);
            }
        } else if (adType == 2017) {

            if (Constants.DBG) {
                Log.i(Constants.TAG, "==== onBindViewHolder ====");
            }
            if (!adData.isLoaded()) {
                ((PowerMasterApplication)activity.getApplication()).setFirstCard(null);
                AdHelper.bindAdView(activity, holder, adData);
                AdHelper.reportAdShow(activity, adData);
                adData.setLoaded(true);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the ad type makes createHolder receive 2011, 2014 or 2017.
        return items.get(position).getAdType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public AdData getItemAt(int position) {
        // Uses the same lock as replaceItems, which is synchronized on this adapter.
        synchronized (this) {
            return items.get(position);
        }
    }

    /**
     * Null or already loaded data is ignored; otherwise the list becomes that single item, the
     * empty view margin resets to 0, and a RecyclerView hidden by removeItemAt is shown again.
     */
    public synchronized void replaceItems(AdData adData) {
        if (adData != null && !adData.isLoaded()) {
            items.clear();
            setEmptyViewTopMargin(0);
            items.add(adData);
            notifyDataSetChanged();
            if (recyclerView.getVisibility() == View.GONE) {
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Removing the last item hides the RecyclerView and moves the empty view down by
     * chargeViewTopMargin, which takes effect only on compact screens.
     */
    public void removeItemAt(int position) {
        items.remove(position);
        notifyItemRemoved(position);

        if (items.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            setEmptyViewTopMargin(chargeViewTopMargin);
        }
    }

    private void setEmptyViewTopMargin(int topMargin) {
        // Margins change only on compact screens, and a null empty view is skipped.
        if (emptyView != null && compactScreen) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) emptyView.getLayoutParams();
            params.topMargin = topMargin;
            emptyView.setLayoutParams(params);
        }
    }

    /**
     * Clears without notifying the RecyclerView, so the caller has to refresh it.
     */
    public void clearItems() {
        items.clear();
    }
}
