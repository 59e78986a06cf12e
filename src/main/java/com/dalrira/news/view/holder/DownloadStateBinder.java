/*
 * Keeps a TextView in step with an item's download state. setCallback stores the source and
 * subscribes this binder to it, and the source then pushes states through setData, which updates
 * the text on the main thread. refresh unsubscribes and drops both the source and the view;
 * AdsViewHolder then creates a new binder rather than reusing it.
 */
package com.dalrira.news.view.holder;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.TextView;

import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.Options;
import com.dalrira.news.utils.TextViewUtils;
import com.dalrira.news.utils.ThreadUtils2;

class DownloadStateBinder implements ItemContract.DataLoader<FeedData.DownloadState> {

    private TextView textView;
    private ItemContract.DataListener<FeedData.DownloadState> downloadState;

    DownloadStateBinder(@NonNull TextView textView) {
        this.textView = textView;
    }

    @Override
    public void setCallback(ItemContract.DataListener<FeedData.DownloadState> downloadState) {
        this.downloadState = downloadState;
        downloadState.subscribe(this);
    }

    @Override
    public void refresh() {
        if (this.downloadState != null) {
            this.downloadState.unsubscribe(this);
        }
        this.downloadState = null;
        this.textView = null;
    }

    @Override
    public void setData(final FeedData.DownloadState state) {
        Logger.debug("DownloadTextShown", "setDownloadState. state: %s", state);
        Runnable setText = new Runnable() {
            @Override
            public void run() {
                // A null state leaves the text unchanged. Otherwise display text wins over a
                // positive resource id, and with neither the view is given null.
                if (state != null) {
                    if (!TextUtils.isEmpty(state.getDisplayText())) {
                        TextViewUtils.setTextOrHide(textView,
                                Options.firstNonEmpty(state.getDisplayText(), null));
                    } else if (state.getDisplayResId() > 0) {
                        TextViewUtils.setTextOrHide(textView, state.getDisplayResId());
                    } else {
                        TextViewUtils.setTextOrHide(textView, null);
                    }
                }
            }
        };

        // Runs inline when already on the main looper, and otherwise hands the update to
        // ThreadUtils2.runOnUiThread, because Android views may only be changed from the UI
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setText.run();
        } else {
            ThreadUtils2.runOnUiThread(setText);
        }
    }


}
