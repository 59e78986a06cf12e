/*
 * Drives the load-more footer at the bottom of the news list. createView inflates the footer
 * layout and caches two areas: one shows a spinning icon with a loading label, the other shows a
 * result icon with a message. startLoading and stopLoading run and cancel a rotation animator on
 * the icon, and showResult swaps to the tips area with text chosen by a result code. Style values
 * and a load request may arrive before createView. They are kept in fields and applied once the
 * views exist, while the inflated flag or null checks keep early calls from touching views.
 */
package com.dalrira.news.view.helper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.news.R;
import com.dalrira.news.config.style.ChannelInfo;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.ResourceUtils;

/**
 * 新闻列表加载更多
 */

public class RefreshFooter{
    private View footerView;

    private ViewGroup refreshArea;
    private ImageView refreshIcon;
    private TextView refreshText;

    private ViewGroup tipsArea;
    private ImageView tipsIcon;
    private TextView tipsText;

    private ObjectAnimator rotateAnimator;

    private Context context;

    /**
     * Set only by createView; until then every view field is null and the state methods do
     * nothing.
     */
    private boolean inflated = false;

    /**
     * Zero means no style size has been given, so the layout's own text size is kept.
     */
    private float textSize = 0f;
    private int textColor = Color.parseColor("#34000000");
    private int backgroundColor = 0x00000000;

    /**
     * True only between the animator's start callback and its end or cancel callback.
     */
    private boolean loading = false;
    /**
     * Records a startLoading call even when it came before inflation, so createView can replay it.
     */
    private boolean loadRequested = false;

    public RefreshFooter(Context context) {
        this.context = context;
    }

    public View createView(ViewGroup container) {
        // The container supplies layout params, but attachToRoot is false, so the returned view is
        // added by whoever calls this.
        footerView = LayoutInflater.from(context).inflate(R.layout.qk_news_sdk_view_refresh_footer, container, false);
        this.refreshArea = (ViewGroup) footerView.findViewById(R.id.areaRefresh);
        this.refreshIcon = (ImageView) footerView.findViewById(R.id.imgRefresh);
        this.refreshText = (TextView) footerView.findViewById(R.id.txtRefresh);

        this.tipsArea = (ViewGroup) footerView.findViewById(R.id.areaTips);
        this.tipsIcon = (ImageView) footerView.findViewById(R.id.imgTips);
        this.tipsText = (TextView) footerView.findViewById(R.id.txtTips);

        // The flag must be set before the replay below, or startLoading would stop at its inflated
        // guard and the spinner would never show.
        inflated = true;
        if(loadRequested){
            startLoading();
        }

        // Style values stored by an earlier applyStyle, made while the views were still null,
        // reach the views here.
        refreshText.setTextColor(textColor);
        tipsText.setTextColor(textColor);
        footerView.setBackgroundColor(backgroundColor);

        if(textSize != 0) {
            refreshText.setTextSize(textSize);
            tipsText.setTextSize(textSize);
        }
        return footerView;
    }

    public void startLoading() {
        // Set before the guard so that a call made before createView is remembered and rerun
        // there.
        loadRequested = true;

        if(!inflated) {
            return;
        }

        // Because loading turns true only in onAnimationStart, repeated calls while the icon spins
        // return here.
        if(loading){
            return;
        }

        Logger.debug("RefreshFooter  startLoading");

        showLoadingState();

        if(rotateAnimator == null) {
            // Rotates 0 to 180 degrees in 300 ms and restarts up to 100 more times, so one run
            // lasts at most 101 × 300 ms ≈ 30.3 s before it ends and clears loading.
            rotateAnimator = ObjectAnimator.ofFloat(refreshIcon,"rotation",0,180).setDuration(300);
            rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.setRepeatCount(100);
        }

        // Clears loading when the run ends or is cancelled and then detaches itself from the
        // animator.
        rotateAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                loading = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                loading = false;
                animation.removeListener(this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                loading = false;
                animation.removeListener(this);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        //忽略动画启动时的异常
        try{
            rotateAnimator.start();
        }catch (Exception e){
        }
    }

    /**
     * Clears loading at once instead of waiting for the cancel callback; the loading area stays
     * visible until showResult or showLoadingState changes it.
     */
    public void stopLoading() {
        Logger.debug("RefreshFooter  stopLoading");
        loading = false;
        if(rotateAnimator != null) {
            Logger.debug("RefreshFooter  objectAnimator onCancel");
            //忽略动画取消时的异常
            try{
                rotateAnimator.cancel();
            }catch (Exception e){
            }
        }
    }

    public void showLoadingState() {
        if(inflated) {
            refreshArea.setVisibility(View.VISIBLE);
            tipsArea.setVisibility(View.GONE);

            refreshIcon.setImageResource(R.drawable.news_sdk_ic_refresh_loading);
            refreshText.setText(context.getString(R.string.tips_refreshing2));
        }
    }

    /**
     * Codes map as: -2 network error, -1 request error, 0 no new news, and a positive count gives
     * the success text formatted with it, e.g. 5 fills the string with 5. Any other negative value
     * shows the tips area with whatever icon and text it held before.
     */
    public void showResult(int result) {
        if(inflated) {
            refreshArea.setVisibility(View.GONE);
            tipsArea.setVisibility(View.VISIBLE);

            if (result == -2) {
                tipsIcon.setImageResource(R.drawable.news_sdk_ic_refresh_bad_net);
                tipsText.setText(ResourceUtils.getString(context,R.string.tips_refresh_bad_net));
            }

            if (result == -1) {
                tipsIcon.setImageResource(R.drawable.news_sdk_ic_refresh_bad_request);
                tipsText.setText(ResourceUtils.getString(context,R.string.tips_refresh_bad_request));
            }

            if (result == 0) {
                tipsIcon.setImageResource(R.drawable.news_sdk_ic_refresh_bad_net);
                tipsText.setText(ResourceUtils.getString(context,R.string.tips_no_new_news));
            }

            if (result > 0) {
                tipsIcon.setImageResource(R.drawable.news_sdk_ic_refresh_success);
                tipsText.setText(ResourceUtils.getString(context,R.string.tips_refresh_success,result));
            }
        }
    }

    /**
     * The style's shadow color becomes the text color. Values are stored even when views are null,
     * so a later createView applies them; a null style changes nothing.
     */
    public void applyStyle(ChannelInfo.ChannelStyle style) {
        if(style != null) {
            textSize = style.getTextSize();
            textColor = style.getShadowColor();

            if(refreshText != null) {
                if(textSize != 0) {
                    refreshText.setTextSize(textSize);
                }
                refreshText.setTextColor(textColor);
            }

            if (tipsText != null) {
                if(textSize != 0) {
                    tipsText.setTextSize(textSize);
                }
                tipsText.setTextColor(textColor);
            }

            backgroundColor = style.getBackgroundColor();
            if(footerView != null) {
                footerView.setBackgroundColor(backgroundColor);
            }
        }
    }
}
