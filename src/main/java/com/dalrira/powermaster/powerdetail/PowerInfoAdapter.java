/*
 * Supplies list rows for a list of SceneCard objects: each row is inflated from the layout id
 * given to the constructor and shows the card's icon, name and remaining-time text. Inflated rows
 * are reused through a holder stored in the view's tag, so the three child lookups happen once per
 * row view. setData swaps the backing list but does not notify observers, so a caller has to call
 * notifyDataSetChanged afterwards, as PowerItemLoader.updateListData does.
 */
package com.dalrira.powermaster.powerdetail;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.powermaster.R;
import com.dalrira.powermaster.scene.SceneCard;

import java.util.ArrayList;

public class PowerInfoAdapter extends BaseAdapter {
    private Activity mContext;
    private LayoutInflater mInflater;
    /**
     * Held by reference, so changes made to its cards through SceneCard setters, such as
     * setLeftTime in PowerItemLoader, appear on the next redraw.
     */
    private ArrayList<SceneCard> mListDataItems;
    /**
     * The inflated layout must contain item_icon, item_name and item_time, because getView casts
     * them to ImageView and TextView.
     */
    private int itemViewLayoutId;

    public PowerInfoAdapter(Activity context, ArrayList<SceneCard> items, int itemView) {
        mContext = context;
        mListDataItems = items;
        mInflater = LayoutInflater.from(mContext);
        itemViewLayoutId = itemView;
    }

    /**
     * The list view keeps showing old rows until the caller notifies the adapter; a null list
     * makes getCount return 0.
     */
    public void setData(ArrayList<SceneCard> items) {
        mListDataItems = items;
    }

    @Override
    public int getCount() {
        return mListDataItems != null ? mListDataItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mListDataItems != null ? mListDataItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder viewHolder;

        // No recycled row is available, so one is inflated without attaching it to the parent, and
        // its holder is stored as the tag for later reuse.
        if (convertView == null) {
            viewHolder = new ItemViewHolder();
            convertView = mInflater.inflate(itemViewLayoutId, parent, false);
            viewHolder.iconImg = (ImageView) convertView.findViewById(R.id.item_icon);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.item_name);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.item_time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ItemViewHolder) convertView.getTag();
        }

        if (mListDataItems == null) {
            return null;
        }

        // position comes from the range set by getCount, which is the size of this same list.
        SceneCard card = mListDataItems.get(position);
        viewHolder.timeText.setText(card.getLeftTime());
        viewHolder.iconImg.setImageResource(card.getIconId());
        viewHolder.nameText.setText(card.getTypeNameId());

        return convertView;
    }

    /**
     * Caches one row's three child views so that recycled rows skip the findViewById calls.
     */
    private static class ItemViewHolder {
        ImageView iconImg;
        TextView nameText;
        TextView timeText;
    }
}
