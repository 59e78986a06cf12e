/*
 * Draws the city-night lock-screen skin: a date line, a charging star animation, a battery icon
 * with a percent drawn from digit images, and a board that shows either an ad or a power-usage
 * list. initViews looks up the views and shows a pending first card if there is one, otherwise a
 * closed placeholder board; onStart then wires the root container and calls initGiftBox to pick
 * the charging animation. Power-connect, disconnect and charge-type callbacks return early when
 * the fragment is detached and post their view changes to the UI thread. showAdv, refreshDisplay
 * and showNoAdvData switch the board between ad content and the usage list.
 */
package com.dalrira.powermaster.activities.lockscreen;

import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.ads.AdData;
import com.dalrira.powermaster.ads.AdHelper;
import com.dalrira.powermaster.ads.AdViewHelper;
import com.dalrira.powermaster.battery.BatteryStatus;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.data.prefs.UserSettings;
import com.dalrira.powermaster.powerdetail.PowerInfoAdapter;
import com.dalrira.powermaster.recyclerview.RecyclerViewHolder;
import com.dalrira.powermaster.scene.SceneCard;
import com.dalrira.powermaster.widgets.CityLightLayoutContainer;
import com.dalrira.powermaster.widgets.StarAnimationView;

import java.util.ArrayList;

public class CityNightSkinFragment extends BaseFragment {
    /**
     * Time in milliseconds for one full turn of the rotating star used during normal (non-quick)
     * charging.
     */
    private static final int rotateDuration = 2000;
    private ImageView chargingIndicator;
    private TextView advButton;
    private ImageView advIcon;
    private ViewGroup slaveAdContainer;
    private ViewGroup slaveAdContent;
    private ImageView advImage;
    private ViewGroup masterAdContainer;

    private View advBoardLight;
    private ViewGroup advContainer;

    private ListView usageList;
    private StarAnimationView starAnim;
    private ImageView rotateStar;
    private ImageView batteryAnimator;
    private ImageView hundredsDigit;
    private ImageView tensDigit;
    private ImageView unitsDigit;
    /**
     * Drawable id last set on tensDigit, or 0 after a one-digit or three-digit level; lets a
     * two-digit update skip setImageResource when the tens digit is unchanged.
     */
    private int lastTensDigit;
    /**
     * Drawable id last set on batteryAnimator; it starts at 0, so the first level update always
     * sets an icon.
     */
    private int lastBatteryIcon;
    private PowerInfoAdapter usageAdapter;
    private View topPanel;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.city_night_lock_screen;
    }

    @Override
    protected void initViews() {
        super.initViews();
        timeClock.setStyleResId(R.style.TextAppearance_CityNight_TextClock);
        final TextView dateText = (TextView) rootView.findViewById(R.id.dateTextId);
        final String shortDate = PowerMasterUtils.formatShortDate(resources);
        dateText.setText(shortDate);
        final TextView dateTextWeek = (TextView) rootView.findViewById(R.id.dateTextWeek);
        final String longDate = PowerMasterUtils.formatWeekday(resources);
        dateTextWeek.setText(longDate);
        // Measures both date strings at the date view's text size; when the weekday text is at
        // least as wide as the short date, the short date view gets a fixed width from a dimension
        // resource.
        final Paint p = new Paint();
        final float textSize = dateText.getTextSize();
        p.setTextSize(textSize);
        float a = p.measureText(shortDate);
        float b = p.measureText(longDate);
        if (b >= a)
            dateText.setWidth(resources.getDimensionPixelSize(R.dimen.city_night_date_width));

        starAnim = (StarAnimationView) rootView.findViewById(R.id.star_anim);
        rotateStar = (ImageView) rootView.findViewById(R.id.rotate_star);
        batteryAnimator = (ImageView) rootView.findViewById(R.id.battery_animator);
        hundredsDigit = (ImageView) rootView.findViewById(R.id.hundreds_digit);
        tensDigit = (ImageView) rootView.findViewById(R.id.tens_digit);
        unitsDigit = (ImageView) rootView.findViewById(R.id.units_digit);
        chargingIndicator = (ImageView) rootView.findViewById(R.id.charging_indicator);
        masterAdContainer = (ViewGroup) rootView.findViewById(R.id.master_adv_content_container);
        topPanel = rootView.findViewById(R.id.top_panel);

        // Must run after topPanel and masterAdContainer are looked up, since it changes their
        // layout and background.
        openChargeSetting();
        slaveAdContainer = (ViewGroup) rootView.findViewById(R.id.slave_adv_content_container);
        slaveAdContent = (ViewGroup) rootView.findViewById(R.id.slave_adv_content);
        advContainer = (ViewGroup) rootView.findViewById(R.id.adv_container);
        usageList = (ListView) rootView.findViewById(R.id.usage_container);
        advBoardLight = rootView.findViewById(R.id.adv_board_light);
        advImage = (ImageView) rootView.findViewById(R.id.adv_image);
        advButton = (TextView) rootView.findViewById(R.id.adv_btn);
        advIcon = (ImageView) rootView.findViewById(R.id.adv_icon);
        // A cached first card is shown only when the utility reports active and the screen is on;
        // the return skips the placeholder setup below, so the isInternational lines run only when
        // no card is shown.
        if (PowerMasterUtils.isActive() && screenOn) {
            final AdData adData = app.getFirstCard();
            if (null != adData && !AdViewHelper.isHidden(adData)) {
                showAdv(adData);
                currentAdv = adData;
                return;
            }
        }
        // Placeholder board: hides the master container's direct non-group children except the ad
        // image, which gets a default drawable.
        setChildrenVisibility(masterAdContainer, View.GONE, R.id.adv_image);
        advImage.setImageResource(R.drawable.default_adv_image);

        // Compares the running package name with a fixed name; on a match only the icon stays
        // visible among the slave content's direct children.
        isInternational = "com.dalrira.powermasterintl".equals(activity.getPackageName());
        if (isInternational) {
            setChildrenVisibility(slaveAdContent, View.GONE, R.id.adv_icon);
            advIcon.setVisibility(View.VISIBLE);
        }
        advButton.setText(R.string.adv_closed);
        advIcon.setImageResource(R.drawable.ic_app);
    }

    /**
     * On tall screens, where real height divided by width is at least 2 (for example 2160 / 1080 =
     * 2.0), moves the top panel down with a larger top margin and swaps the background of the
     * master ad container's parent; other screens keep the layout defaults.
     */
    private void openChargeSetting() {
        DisplayMetrics dm2 = PowerMasterUtils.getRealMetrics2(activity);
        int pixels = dm2.widthPixels;
        float ratio = (float) dm2.heightPixels / (float) pixels;
        if (ratio >= 2f) {
            RelativeLayout.LayoutParams topLayotup = (RelativeLayout.LayoutParams) topPanel.getLayoutParams();
            int topMargin = resources.getDimensionPixelSize(R.dimen.top_panel_top_margin_large);
            topLayotup.topMargin = topMargin;
            topPanel.setLayoutParams(topLayotup);
            ((View) masterAdContainer.getParent()).setBackground(resources.getDrawable(R.drawable.bg_ad_special));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The root view must be a CityLightLayoutContainer; it gets the ad container and whether
        // the stored unlock pattern equals 0.
        final int pattern = UserSettings.getInstance(activity).getUnlockPattern();
        ((CityLightLayoutContainer) rootView).setReference(advContainer, activity, pattern == 0);
        initGiftBox();
    }

    /**
     * Chooses the charging visuals from a fresh battery reading: unplugged hides the indicator;
     * plugged at 100% stops both animations; otherwise the charge helper's flag picks the
     * rising-star animation over the rotating star. Runs from onStart and again on power connect.
     */
    private void initGiftBox() {
        BatteryStatus bs = new BatteryStatus(activity);
        if (bs.isPlugged()) {
            chargingIndicator.setVisibility(View.VISIBLE);
            int level = bs.getLevelPercent();
            if (level == 100) updateSlideHint();
            else if (chargeTimeHelper.getCharging()) {
                if (Constants.DBG)
                    Log.i(Constants.TAG, "start fast charge animation -> star raising");
                starAnim.startAnimation();
            } else {
                if (Constants.DBG)
                    Log.i(Constants.TAG, "start normal charge animation -> star rotated ");
                loadContent(rotateDuration);
            }
        } else chargingIndicator.setVisibility(View.GONE);
    }

    /**
     * Stops both charging animations; each stop applies only when its view is visible, so repeated
     * calls from onStop, disconnect, charge-type changes and a full battery do nothing extra.
     */
    private void updateSlideHint() {
        if (Constants.DBG) Log.i(Constants.TAG, "stop charge animation");
        stopHintAnimation();
        if (starAnim.getVisibility() == View.VISIBLE)
            starAnim.stopAnimation();
    }

    /**
     * Clears any previous animation, then spins the star 0 to 360 degrees about its own center at
     * constant speed, repeating until stopHintAnimation clears it and hides the view.
     */
    private void loadContent(int duration) {
        rotateStar.clearAnimation();
        RotateAnimation rollAnimation = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F);
        rollAnimation.setDuration(duration);
        rollAnimation.setRepeatCount(RotateAnimation.INFINITE);
        rollAnimation.setInterpolator(new LinearInterpolator());
        rotateStar.setVisibility(View.VISIBLE);
        rotateStar.startAnimation(rollAnimation);
    }

    private void stopHintAnimation() {
        if (rotateStar.getVisibility() == View.VISIBLE) {
            rotateStar.clearAnimation();
            rotateStar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Animations stop whenever the fragment stops; onStart restarts them through initGiftBox.
        updateSlideHint();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPowerDisconnect() {
        // If the fragment is not attached, nothing changes and the base handler is not called
        // either. When called off the UI thread, the base handler below may run before the posted
        // code.
        if (!isAdded()) {
            Log.i(Constants.TAG, "Fragment has not attached to activity.");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The master container is hidden only when there is no current ad or in the
                // international variant.
                if (isInternational || currentAdv == null) {
                    masterAdContainer.setVisibility(View.GONE);
                }

                chargingIndicator.setVisibility(View.GONE);
                updateSlideHint();
            }
        });
        super.onPowerDisconnect();
    }

    @Override
    public void onPowerConnect() {
        if (!isAdded()) {
            Log.i(Constants.TAG, "Fragment has not attached to activity.");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reconnecting hides the usage list, shows the master container with the default
                // image and chooses the animation again through initGiftBox.
                usageList.setVisibility(View.GONE);
                masterAdContainer.setVisibility(View.VISIBLE);
                advImage.setImageResource(R.drawable.default_adv_image);
                initGiftBox();
            }
        });
        super.onPowerConnect();
    }

    @Override
    public void onChargeTypeChanged(final boolean isQuick) {
        if (!isAdded()) {
            Log.i(Constants.TAG, "Fragment has not attached to activity.");
            return;
        }
        if (Constants.DBG)
            Log.i(Constants.TAG, "charge type changed -> is quick ? " + isQuick);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With the screen off nothing is started; otherwise both animations are stopped
                // before the one for the new charge type starts, so only one runs.
                if (screenOn) {
                    updateSlideHint();
                    if (isQuick) {
                        starAnim.startAnimation();
                    } else {
                        loadContent(rotateDuration);
                    }
                }
            }
        });
        super.onChargeTypeChanged(isQuick);
    }

    @Override
    public void onBatteryChanged(final float temperature, final int level) {
        // Runs before the base handler and compares the new level with the inherited batteryLevel
        // field.
        updateBatteryDisplay(temperature, level);
        super.onBatteryChanged(temperature, level);
    }

    /**
     * Works only when the level differs from batteryLevel. It sets a new battery icon if needed,
     * then draws the percent by string length: 57 shows tens '5' (set only if changed) and units
     * '7' with hundreds hidden; 8 shows only units '8'; 100 shows 1, 0, 0.
     */
    private void updateBatteryDisplay(float temperature, int level) {
        if (batteryLevel != level) {
            int icon = updateChargeTime(level);
            if (lastBatteryIcon != icon) {
                batteryAnimator.setImageResource(icon);
                lastBatteryIcon = icon;
            }
            String percent = Integer.toString(level);
            int length = percent.length();
            // Any three-digit level is drawn as the fixed images 1, 0, 0 without reading its
            // digits.
            if (length == 3) {
                hundredsDigit.setVisibility(View.VISIBLE);
                tensDigit.setVisibility(View.VISIBLE);
                hundredsDigit.setImageResource(R.drawable.pertent_1);
                tensDigit.setImageResource(R.drawable.pertent_0);
                unitsDigit.setImageResource(R.drawable.pertent_0);
                lastTensDigit = 0;
            } else if (length == 2) {
                hundredsDigit.setVisibility(View.GONE);
                tensDigit.setVisibility(View.VISIBLE);
                int mark = getDigitDrawable(percent.charAt(0));
                if (lastTensDigit != mark) {
                    tensDigit.setImageResource(mark);
                    lastTensDigit = mark;
                }
                unitsDigit.setImageResource(getDigitDrawable(percent.charAt(1)));
            } else {
                hundredsDigit.setVisibility(View.GONE);
                tensDigit.setVisibility(View.GONE);
                lastTensDigit = 0;
                unitsDigit.setImageResource(getDigitDrawable(percent.charAt(0)));
            }
            // The usage list is refreshed with the new temperature only after showNoAdvData has
            // supplied items.
            if (null != noAdvItems)
                powerDetailHelper.updateListData(usageAdapter, noAdvItems, powerUsageLoader, temperature);

            // A full battery stops the charging animations even while still plugged in.
            if (level == 100) updateSlideHint();
        }
    }

    /**
     * Maps the level to one of ten icons in steps of 10, with each lower bound exclusive: 91 to
     * 100 gives ic_power_10, 45 gives ic_power_5, and 10 or less, negatives included, gives
     * ic_power_1.
     */
    private int updateChargeTime(int batteryLevel) {
        if (batteryLevel > 90) return R.drawable.ic_power_10;
        else if (batteryLevel > 80) return R.drawable.ic_power_9;
        else if (batteryLevel > 70) return R.drawable.ic_power_8;
        else if (batteryLevel > 60) return R.drawable.ic_power_7;
        else if (batteryLevel > 50) return R.drawable.ic_power_6;
        else if (batteryLevel > 40) return R.drawable.ic_power_5;
        else if (batteryLevel > 30) return R.drawable.ic_power_4;
        else if (batteryLevel > 20) return R.drawable.ic_power_3;
        else if (batteryLevel > 10) return R.drawable.ic_power_2;
        else return R.drawable.ic_power_1;
    }

    /**
     * Expects a character code such as '7', not the number 7; anything outside '0' to '9' yields
     * 0, which is not a drawable id.
     */
    private int getDigitDrawable(int digit) {
        int resId;
        switch (digit) {
            case '0':
                resId = R.drawable.pertent_0;
                break;
            case '1':
                resId = R.drawable.pertent_1;
                break;
            case '2':
                resId = R.drawable.pertent_2;
                break;
            case '3':
                resId = R.drawable.pertent_3;
                break;
            case '4':
                resId = R.drawable.pertent_4;
                break;
            case '5':
                resId = R.drawable.pertent_5;
                break;
            case '6':
                resId = R.drawable.pertent_6;
                break;
            case '7':
                resId = R.drawable.pertent_7;
                break;
            case '8':
                resId = R.drawable.pertent_8;
                break;
            case '9':
                resId = R.drawable.pertent_9;
                break;
            default:
                resId = 0;
                break;
        }

        return resId;
    }

    @Override
    protected void showAdv(AdData adv) {
        // The ad type picks one of three branches; for any other type nothing changes, although a
        // view holder is still built on advContainer.
        int type = adv.getAdType();
        RecyclerViewHolder vh = new RecyclerViewHolder(advContainer, type);
        // Opens the full board with the usage list hidden. On first load it clears the app's first
        // card, binds and reports the ad, marks it loaded and gives it to the root container as
        // backup data; the loaded flag keeps later calls from binding or reporting it again.
        if (type == 2011) {
            usageList.setVisibility(View.GONE);
            advContainer.setVisibility(View.VISIBLE);
            advBoardLight.setVisibility(View.VISIBLE);
            slaveAdContainer.setVisibility(View.VISIBLE);
            advButton.setVisibility(View.VISIBLE);
            setChildrenVisibility(slaveAdContent, View.VISIBLE, R.id.adv_icon);
            setChildrenVisibility(masterAdContainer, View.VISIBLE, R.id.adv_image);
            masterAdContainer.setVisibility(View.VISIBLE);
            slaveAdContainer.setVisibility(View.VISIBLE);
            slaveAdContent.setVisibility(View.VISIBLE);

            if (!adv.isLoaded()) {
                if (Constants.DBG) Log.i(Constants.TAG, "Add adv.");
                app.setFirstCard(null);
                AdViewHelper.bindAdView(activity, vh, adv);
                AdViewHelper.reportShow(activity, vh, adv);
                adv.setLoaded(true);
                ((CityLightLayoutContainer) rootView).setBackupData(adv);
            }
        } else if (type == 2014) {
            if (!adv.isLoaded()) {
                ((CityLightLayoutContainer) rootView).setBackupData(null);
                app.setFirstCard(null);
                int mode = app.getType();
                if (mode == PowerMasterUtils.getMode()) {
                    AdViewHelper.bindAdView(activity, vh, adv);
                    AdViewHelper.reportShow(activity, vh, adv);
                    adv.setLoaded(true);
                } else Log.i(Constants.TAG, "Skin changed, drop this data.");
            }
        } else if (type == 2017) {
            // The first card is always cleared; the board is opened only outside the international
            // variant, and binding goes through AdHelper instead of AdViewHelper.
            app.setFirstCard(null);
            if (!isInternational) {
                usageList.setVisibility(View.GONE);
                advContainer.setVisibility(View.VISIBLE);
                advBoardLight.setVisibility(View.VISIBLE);
                slaveAdContainer.setVisibility(View.VISIBLE);
                advButton.setVisibility(View.VISIBLE);

                setChildrenVisibility(slaveAdContent, View.VISIBLE, R.id.adv_icon);
                setChildrenVisibility(masterAdContainer, View.VISIBLE, R.id.adv_image);
                masterAdContainer.setVisibility(View.VISIBLE);
                slaveAdContainer.setVisibility(View.VISIBLE);
                slaveAdContent.setVisibility(View.VISIBLE);
            }
            if (!adv.isLoaded()) {
                if (Constants.DBG)
                    Log.i(Constants.TAG, "Add adv.");
                AdHelper.bindAdView(activity, vh, adv);
                AdHelper.reportAdShow(activity, adv);
                ((CityLightLayoutContainer) rootView).setBackupData(adv);
            }
        }
    }

    @Override
    public void refreshDisplay() {
        ((CityLightLayoutContainer) rootView).setBackupData(null);
        if (!isInternational) {
            setChildrenVisibility(masterAdContainer, View.GONE, R.id.adv_image);
            advImage.setImageResource(R.drawable.default_adv_image);
            setChildrenVisibility(slaveAdContent, View.GONE, R.id.adv_icon);
        } else {
            // Children are removed first because ViewGroup.addView rejects a view that still has a
            // parent; the master container's parent goes in before the slave container.
            advContainer.removeAllViews();
            advContainer.addView((View) masterAdContainer.getParent());
            advContainer.addView(slaveAdContainer);
            slaveAdContainer.setVisibility(View.VISIBLE);

            setChildrenVisibility(slaveAdContent, View.GONE, R.id.adv_icon);
            advIcon.setVisibility(View.VISIBLE);

            ((CityLightLayoutContainer) rootView).updateListView(usageList);
        }
        advContainer.setOnTouchListener(null);
        advButton.setVisibility(View.VISIBLE);
        advButton.setText(R.string.adv_closed);
        advIcon.setImageResource(R.drawable.ic_app);
        advBoardLight.setVisibility(View.GONE);
    }

    @Override
    protected void showNoAdvData(ArrayList<SceneCard> items) {
        // Closes the board, then shows a fresh adapter over the items; updateBatteryDisplay
        // refreshes this same adapter later.
        refreshDisplay();
        usageAdapter = new PowerInfoAdapter(activity, items, R.layout.city_night_power_usage_item);
        usageList.setAdapter(usageAdapter);
        usageList.setVisibility(View.VISIBLE);
    }

    /**
     * Sets visibility only on direct children that are not ViewGroups and whose id differs from
     * except; nested groups are left alone, and a child already at the target value is not
     * touched.
     */
    private void setChildrenVisibility(ViewGroup parent, int visibility, int except) {
        for (int i = 0, count = parent.getChildCount(); i < count; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) continue;
            if (child.getId() != except)
                if (child.getVisibility() != visibility)
                    child.setVisibility(visibility);
        }
    }
}
