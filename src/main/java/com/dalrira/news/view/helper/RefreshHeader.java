/*
 * Builds the pull-to-refresh header for the news list and switches it between pull, refreshing and
 * result states. Unlike the footer, it inflates its layout in the constructor, so every view field
 * is set at once and no method checks them for null. rotateIcon lets the caller tilt the icon by
 * hand while the user pulls. startRefreshing then hands the icon to a repeating rotation, and the
 * refreshing flag, set by the animator's callbacks, keeps the manual tilt from overwriting it.
 */
package com.dalrira.news.view.helper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.news.R;
import com.dalrira.news.config.style.ChannelInfo;
import com.dalrira.news.utils.ResourceUtils;

/**
 * 新闻列表下拉刷新
 *
 */

public class RefreshHeader {
    private Context context;

    private View rootView;

    private ViewGroup refreshArea;
    private ImageView refreshIcon;
    private TextView refreshText;

    private ViewGroup tipsArea;
    private ImageView tipsIcon;
    private TextView tipsText;

    private ObjectAnimator rotateAnimator;

    /**
     * True only between the animator's start callback and its end or cancel callback.
     */
    private boolean refreshing = false;

    public RefreshHeader(Context context) {
        this.context = context;

        // Inflated with no parent, so the layout root's layout_ attributes are dropped and the
        // view takes params from the parent it is later added to.
        rootView = LayoutInflater.from(context).inflate(R.layout.qk_news_sdk_view_refresh_header,null);
        this.refreshArea = (ViewGroup) rootView.findViewById(R.id.areaRefresh);
        this.refreshIcon = (ImageView) rootView.findViewById(R.id.imgRefresh);
        this.refreshText = (TextView) rootView.findViewById(R.id.txtRefresh);

        this.tipsArea = (ViewGroup) rootView.findViewById(R.id.areaTips);
        this.tipsIcon = (ImageView) rootView.findViewById(R.id.imgTips);
        this.tipsText = (TextView) rootView.findViewById(R.id.txtTips);
    }

    public View getView() {
        return rootView;
    }

    /**
     * Starts only the spin; the label and area visibility are changed separately through
     * showRefreshingState.
     */
    public void startRefreshing() {
        if(refreshing){
            return;
        }

        if(rotateAnimator == null) {
            // Rotates 180 back to 0 degrees in 400 ms and restarts up to 100 more times, so a run
            // lasts at most 101 × 400 ms ≈ 40.4 s.
            rotateAnimator = ObjectAnimator.ofFloat(refreshIcon,"rotation",180,0).setDuration(400);
            rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.setRepeatCount(100);
        }

        // Resets refreshing on end or cancel and then removes itself from the animator.
        rotateAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                refreshing = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                refreshing = false;
                animation.removeListener(this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                refreshing = false;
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
     * Clears the flag at once, so rotateIcon works again even before the cancel callback arrives.
     */
    public void stopRefreshing() {
        refreshing = false;
        if(rotateAnimator != null) {
            //忽略动画取消时的异常
            try{
                rotateAnimator.cancel();
            }catch (Exception e){
            }
        }
    }

    /**
     * Ignored while the animation runs; otherwise it sets the angle directly, e.g. 90 leaves the
     * icon turned a quarter turn.
     */
    public void rotateIcon(int angle) {
        if(!refreshing) {
            refreshIcon.setRotation(angle);
        }
    }

    public void showRefreshingState() {
        refreshArea.setVisibility(View.VISIBLE);
        tipsArea.setVisibility(View.GONE);

        refreshIcon.setImageResource(R.drawable.news_sdk_ic_refresh_loading);
        refreshText.setText(context.getString(R.string.tips_refreshing));
    }

    /**
     * Same code mapping as the footer: -2 network error, -1 request error, 0 no new news, positive
     * count formats the success text. Other negatives keep the previous tip content.
     */
    public void showResult(int result) {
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

    /**
     * Uses the same icon as the refreshing state; only the label differs.
     */
    public void showPullState() {
        refreshArea.setVisibility(View.VISIBLE);
        tipsArea.setVisibility(View.GONE);

        refreshIcon.setImageResource(R.drawable.news_sdk_ic_refresh_loading);
        refreshText.setText(context.getString(R.string.tips_pull_to_refresh));
    }

    /**
     * Text size is applied even when it is zero, and only refreshText takes the shadow color while
     * tipsText keeps its layout color.
     */
    public void applyStyle(ChannelInfo.ChannelStyle style) {
        if(style != null) {
            refreshText.setTextSize(style.getTextSize());
            tipsText.setTextSize(style.getTextSize());

            refreshText.setTextColor(style.getShadowColor());

            rootView.setBackgroundColor(style.getBackgroundColor());
        }
    }
}
