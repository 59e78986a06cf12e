/*
 * Turns a JSON description of scene items into SceneCard rows with estimated remaining battery
 * time, then refreshes those times later. The flow is getListAdvItems to parse the JSON,
 * getShowList to keep the shown items keyed by category, initNoAdvData to build one card per
 * category from the battery level and the SceneConfig id maps, and updateListData to rewrite each
 * card's time text for a new battery fraction and have the adapter redraw. The stored context is
 * used only to read the battery level.
 */
package com.dalrira.powermaster.powerdetail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.battery.BatteryStatus;
import com.dalrira.powermaster.clean.BatteryEstimator;
import com.dalrira.powermaster.scene.SceneCard;
import com.dalrira.powermaster.scene.SceneConfig;
import com.dalrira.powermaster.scene.SceneItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class PowerItemLoader {
    private Context mContext;

    public PowerItemLoader(Context context) {
        mContext = context;
    }

    @Nullable
    public ArrayList<SceneItem> getListAdvItems(String objs) {
        ArrayList<SceneItem> listObjs = null;
        try {
            listObjs = new Gson().fromJson(objs, new TypeToken<ArrayList<SceneItem>>() {}.getType());
        } catch (JsonSyntaxException e) {
            Log.w(Constants.TAG, e.getMessage());
        }
        return listObjs;
    }

    /**
     * Keeps only items whose show flag is set, keyed by category; when two shown items share a
     * category, the later one in the list replaces the earlier. A null list gives an empty map.
     */
    public HashMap<String, SceneItem> getShowList(ArrayList<SceneItem> listObjs) {
        HashMap<String, SceneItem> hashObjs = new HashMap<String, SceneItem>();
        if (listObjs != null) {
            for (SceneItem it : listObjs) {
                if (it.show) {
                    hashObjs.put(it.category, it);
                }
            }
        }
        return hashObjs;
    }

    /**
     * Reads the current battery level as a fraction and builds the cards against a fresh
     * SceneConfig.
     */
    public ArrayList<SceneCard> initNoAdvData(BatteryEstimator estimator,
                                              HashMap<String, SceneItem> syncHashObjs) {
        float fraction = new BatteryStatus(mContext).getLevelFraction();
        return getNoAdListItems(estimator, syncHashObjs, new SceneConfig(), fraction);
    }

    @NonNull
    private ArrayList<SceneCard> getNoAdListItems(BatteryEstimator estimator,
                                                  HashMap<String, SceneItem> syncHashObjs,
                                                  SceneConfig itemConfig, float fraction) {
        ArrayList<SceneCard> list = new ArrayList<SceneCard>();
        String cat;
        SceneItem item;
        if (syncHashObjs != null) {
            SceneCard card;
            int type;
            int iconId;
            int nameId;
            HashMap<String, Integer> hashTypeObjs = itemConfig.getKeyTypeIdConfig();
            HashMap<String, Integer> hashIconObjs = itemConfig.getKeyIconIdConfig();
            HashMap<String, Integer> hashTitleObjs = itemConfig.getKeyTitleIdConfig();

            if (syncHashObjs.size() > 0) {
                for (Iterator<String> iterator = syncHashObjs.keySet().iterator();
                     iterator.hasNext(); ) {
                    cat = iterator.next();
                    // Every category is estimated from the same battery fraction, so cards differ
                    // only by category.
                    String time = estimator.formatRemainingTime(fraction, cat);
                    item = syncHashObjs.get(cat);
                    int weight = item.weight;

                    type = hashTypeObjs.get(cat).intValue();
                    iconId = hashIconObjs.get(cat).intValue();
                    nameId = hashTitleObjs.get(cat).intValue();

                    card = new SceneCard(type, time, iconId, nameId, weight, false);
                    list.add(card);
                }
            }
        }

        return list;
    }

    private void doSort(ArrayList<SceneCard> list) {
        Collections.sort(list, new Comparator<SceneCard>() {
            @Override
            public int compare(SceneCard lhs, SceneCard rhs) {
                return lhs.getWeight() - rhs.getWeight();
            }
        });
    }

    public void updateListData(PowerInfoAdapter adapter, ArrayList<SceneCard> list,
                               BatteryEstimator estimator, float fraction) {
        if (adapter == null || list == null || estimator == null) {
            return;
        }

        SceneCard card;
        for (Iterator<SceneCard> iterator = list.iterator(); iterator.hasNext(); ) {
            card = iterator.next();
            // For example, a card with type id 104 gets formatRemainingTime(fraction, "music").
            switch (card.getTypeId()) {
                case 101: {
                    card.setLeftTime(estimator.formatRemainingTime(fraction, "call"));
                    break;
                }
                case 102: {
                    card.setLeftTime(estimator.formatRemainingTime(fraction, "cmm"));
                    break;
                }
                case 103: {
                    card.setLeftTime(estimator.formatRemainingTime(fraction, "game"));
                    break;
                }
                case 104: {
                    card.setLeftTime(estimator.formatRemainingTime(fraction, "music"));
                    break;
                }
                case 105: {
                    card.setLeftTime(estimator.formatRemainingTime(fraction, "news"));
                    break;
                }
                case 106: {
                    card.setLeftTime(estimator.formatRemainingTime(fraction, "shopping"));
                    break;
                }
                case 107: {
                    card.setLeftTime(estimator.formatRemainingTime(fraction, "standby"));
                    break;
                }
                case 108: {
                    card.setLeftTime(estimator.formatRemainingTime(fraction, "video"));
                    break;
                }
                case 109: {
                    card.setLeftTime(estimator.formatRemainingTime(fraction, "wifi"));
                    break;
                }
                default:
                    break;
            }
        }

        // One notification after the loop, so the list redraws once for all updated cards.
        adapter.notifyDataSetChanged();
    }
}
