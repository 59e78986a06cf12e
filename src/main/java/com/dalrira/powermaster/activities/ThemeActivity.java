/*
 * Shows the lock-screen skins as a grid and returns the tapped one to the caller. initData builds
 * the two items in a fixed order. A tap's grid position is reported as a stats event and put in
 * the result intent under SELECTED_THEME before the activity finishes. ThemeAdapter marks the cell
 * whose position equals the skin index read from LocalSettings, so the stored index, the list
 * order and the returned position all use the same numbering.
 */
package com.dalrira.powermaster.activities;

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

import com.qihoo.sdk.report.QHStatAgent;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.beans.ThemeGridItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ThemeActivity extends BaseActivity {

    /**
     * Result extra key. Its int value is the tapped grid position, which is 0 or 1 for the two
     * items built in initData.
     */
    public static final String SELECTED_THEME = "selected_theme";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSwipeBackEnableOnCreate(true);
        initGridView();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_theme;
    }

    @Override
    public int getTitleId() {
        return R.string.lock_screen_skin_title;
    }

    private void initGridView() {
        GridView gridView = (GridView)findViewById(R.id.theme_grid);

        ArrayList<ThemeGridItem> themeGridItems =initData();
        ThemeAdapter adapter = new ThemeAdapter(this, themeGridItems);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelected(position);
            }
        });
    }

    private void setSelected(int position) {
        // Order matters: the result is set before finish so that the caller receives RESULT_OK
        // with the extra.
        reportThemeSelected(position);
        returnActivityResult(position);
        finish();
    }

    private void returnActivityResult(int position) {
        Intent intent = new Intent();
        intent.putExtra(SELECTED_THEME, position);
        setResult(RESULT_OK, intent);
    }

    private void reportThemeSelected(int position) {
        HashMap eventValue = new HashMap<>();
        eventValue.put("theme", position);
        QHStatAgent.a(this, "SkinSelect", eventValue);
    }

    private ArrayList<ThemeGridItem> initData() {
        // Item order defines the positions: 0 is the night-city skin and 1 is the simple skin.
        // Reordering changes what a stored skin index and the returned result mean.
        ArrayList<ThemeGridItem> list = new ArrayList<>();
        String nightCity = this.getString(R.string.lock_screen_city_night_skin);
        list.add(new ThemeGridItem(R.drawable.lock_night_city_theme, nightCity));

        String simple = getString(R.string.lock_screen_simple_skin);
        list.add(new ThemeGridItem(R.drawable.lock_simple_theme, simple));

        return list;
    }

    /**
     * Adapter over the fixed item list. The activity's click handling works from the position
     * alone and never calls getItem or getItemId.
     */
    private static class ThemeAdapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<ThemeGridItem> mThemes;

        public ThemeAdapter(Context context, ArrayList<ThemeGridItem> themes) {
            mContext = context;
            mThemes = themes;
        }

        @Override
        public int getCount() {
            return mThemes.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThemeGridItem themeGridItem = mThemes.get(position);
            ViewHolder viewHolder = null;
            // Read on every bind, so the check mark follows the stored skin whenever the grid
            // rebinds.
            int selectedPosition = LocalSettings.getInstance(mContext).getLockScreenSkin();
            // New cells cache their three child views in a ViewHolder stored as the tag, and
            // recycled cells reuse that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.theme_layout, null);

                ImageView themeImg = (ImageView)convertView.findViewById(R.id.theme_img);
                ImageView selectedImg = (ImageView)convertView.findViewById(R.id.selected_img);
                TextView themeName = (TextView)convertView.findViewById(R.id.theme_name);
                viewHolder  = new ViewHolder();
                viewHolder.themeImage = themeImg;
                viewHolder.selectedImg = selectedImg;
                viewHolder.themeName = themeName;

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            viewHolder.themeImage.setImageResource(themeGridItem.getImage());
            viewHolder.themeName.setText(themeGridItem.getTheme());

            // Reset first because a recycled cell may still show the mark from another position.
            viewHolder.selectedImg.setVisibility(View.INVISIBLE);
            if (selectedPosition == position) {
                viewHolder.selectedImg.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView themeImage;
            ImageView selectedImg;
            TextView themeName;
        }
    }
}
