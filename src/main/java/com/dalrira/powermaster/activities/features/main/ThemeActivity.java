/*
 * Shows a grid of lock screen skins and returns the one the user taps to the calling activity. On
 * creation, applyStatusBarStyle builds the skin list with setupTitleBar, hands it to ThemeAdapter
 * and wires the click handler. A click puts the item's skin int into the result Intent under
 * SELECTED_THEME_KEY with RESULT_OK, then finishes. Each cell shows its mark only when its skin
 * equals PowerMasterUtils.getMode().
 */
package com.dalrira.powermaster.activities.features.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.features.BaseActivity;
import com.dalrira.powermaster.scene.ThemeItem;
import com.dalrira.powermaster.clean.PowerMasterUtils;

import java.util.ArrayList;

/**
 * 锁屏皮肤显示
 */

public class ThemeActivity extends BaseActivity {
    /**
     * Extra key for the chosen skin int; the caller reads it from the result Intent.
     */
    public static final String SELECTED_THEME_KEY = "selected_theme";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeEnabled(true);
        applyStatusBarStyle();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_theme;
    }

    @Override
    public int getTitleResId() {
        return R.string.lock_screen_skin_title;
    }

    /**
     * Despite its name, this only fills the grid with the skin list and sets the click handler.
     */
    private void applyStatusBarStyle() {

        GridView theme_grid = (GridView) findViewById(R.id.theme_grid);
        ArrayList<ThemeItem> themeTitleBar = setupTitleBar();

        theme_grid.setAdapter(new ThemeAdapter(this, themeTitleBar));
        theme_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's getItem returns the ThemeItem at that position, so the cast holds.
                ThemeItem themeItem = (ThemeItem) parent.getAdapter().getItem(position);
                finishWithTheme(themeItem.getSkin());
            }
        });
    }

    private void finishWithTheme(int theme) {
        // The result must be set before finish() to reach the caller; leaving by back without a
        // click keeps the default RESULT_CANCELED.
        setSelectedResult(theme);
        finish();
    }

    private void setSelectedResult(int theme) {
        Intent selectedIntent = new Intent();
        selectedIntent.putExtra(SELECTED_THEME_KEY, theme);
        setResult(RESULT_OK, selectedIntent);
    }

    private ArrayList<ThemeItem> setupTitleBar()
    {
        // When the package name equals this string, the full screen skin is left out and the
        // drawables ending in abroad are used.
        boolean isAbroad = "com.dalrira.powermasterintl".equals(getPackageName());

        ArrayList<ThemeItem> skinTitleBar = new ArrayList<ThemeItem>();

        // List order is full screen (2), city night (0), simple (1). For example, another package
        // on a 1920-pixel-high, non-large screen gets all three, while the matching package on a
        // 700-pixel screen gets only simple.
        if(!isAbroad)
        {
            String nameLockScreen = getString(R.string.lock_screen_full_screen_skin);
            skinTitleBar.add(new ThemeItem(R.drawable.lock_full_screen, nameLockScreen, 2));
        }

        // City night needs a real height of at least 800 pixels and a screen that is not large;
        // otherwise it is left out.
        if(PowerMasterUtils.getRealMetrics2(this).heightPixels >= 800 && !PowerMasterUtils.isLargeScreen(this)){
            String nameLockScreen = getString(R.string.lock_screen_city_night_skin);
            skinTitleBar.add(
                    new ThemeItem(isAbroad ? R.drawable.lock_night_city_theme_abroad: R.drawable.lock_night_city_theme, nameLockScreen, 0));
        }
        String nameLockScreenSimple = getString(R.string.lock_screen_simple_skin);

        // Simple is added on every path, so the list is never empty.
        skinTitleBar.
                add(new ThemeItem(isAbroad ? R.drawable.lock_simple_theme_abroad: R.drawable.lock_simple_theme, nameLockScreenSimple, 1));

        return skinTitleBar;
    }

    private class ThemeAdapter extends BaseAdapter
    {
        private Context context;
        private ArrayList<ThemeItem> themes;

        ThemeAdapter(Context context, ArrayList<ThemeItem> themes)
        {
            this.context = context;
            this.themes = themes;
        }

        @Override
        public int getCount() {
            return themes.size();
        }

        @Override
        public Object getItem(int position) {
            return themes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the list does not change after construction.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThemeItem this_city_night = themes.get(position);
            ThemeViewHolder viewHolder = null;
            // Read once per cell and compared below with this item's skin value.
            int mode = PowerMasterUtils.getMode();

            if(convertView == null)
            {
                // Inflated without a parent, and the holder is stored in the tag so later
                // recycling skips the findViewById calls.
                convertView = LayoutInflater.from(context).inflate(R.layout.theme_layout, null);
                ImageView theme_img = (ImageView) convertView.findViewById(R.id.theme_img);
                ImageView selectImg = (ImageView) convertView.findViewById(R.id.selected_img);
                TextView themeName = (TextView) convertView.findViewById(R.id.theme_name);

                viewHolder = new ThemeViewHolder();
                viewHolder.thumbnail = theme_img;
                viewHolder.selectedMark = selectImg;
                viewHolder.nameView = themeName;
                convertView.setTag(viewHolder);
            }else
            {
                viewHolder = (ThemeViewHolder) convertView.getTag();
            }
            viewHolder.thumbnail.setImageResource(this_city_night.getImage());
            viewHolder.nameView.setText(this_city_night.getTheme());

            // Reset to INVISIBLE first, because a recycled view may still show the mark from the
            // item it showed before.
            viewHolder.selectedMark.setVisibility(View.INVISIBLE);
            if(mode == this_city_night.getSkin())
            {
                viewHolder.selectedMark.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Holds one cell's child views, kept as the view's tag.
         */
        private class ThemeViewHolder {
            ImageView thumbnail;
            ImageView selectedMark;
            TextView nameView;
        }
    }
}
