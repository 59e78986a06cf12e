/*
 * Builds the battery-detail list: it parses a JSON array of ListAdvItem entries, keeps the ones
 * marked show in a map keyed by category, and turns each category into a ListDataItem. Each
 * ListDataItem carries view type, icon and title ids from AdvPositionConfig, a weight, and the
 * remaining-time text that TimeCalculator gives for the current battery level. Result lists are
 * ordered by ascending weight. updateListData later recomputes each item's remaining time for a
 * new level by mapping type ids 101 to 109 back to category strings, then tells the adapter to
 * redraw. ConfigSettings and BatteryStats are both reached through the Context given to the
 * constructor.
 */
package com.dalrira.powermaster.powerdetail;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.beans.AdvPositionConfig;
import com.dalrira.powermaster.beans.ConfigSettings;
import com.dalrira.powermaster.beans.ListAdvItem;
import com.dalrira.powermaster.beans.ListDataItem;
import com.dalrira.powermaster.powerstatus.BatteryStats;
import com.dalrira.powermaster.utils.TimeCalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PowerDataRetriever {
    /**
     * Context handed to ConfigSettings.getInstance and to each BatteryStats built here.
     */
    private Context mContext;

    public PowerDataRetriever(Context context) {
        this.mContext = context;
    }

    /**
     * Returns the power balance switch as ConfigSettings.getInstance currently holds it; nothing
     * is cached in this object.
     */
    public boolean shouldShowPowerInfo() {
        ConfigSettings configSettings = ConfigSettings.getInstance(mContext);
        return configSettings.getPowerBalanceSwitch();
    }

    public ArrayList<ListAdvItem> getListAdvItems(String strJson) {
        ArrayList<ListAdvItem> list = null;
        try {
            Gson gson = new Gson();
            // The TypeToken keeps the generic element type, so each array entry is deserialised as
            // a ListAdvItem rather than a generic map.
            list =  gson.fromJson(strJson,
                    new TypeToken<ArrayList<ListAdvItem>>() {}.getType());
        } catch (JsonSyntaxException e) {
            // Malformed JSON is logged and the method returns null; getShowList and getHasAdvList
            // both treat a null list as having no items.
            Log.w(Constants.TAG, e.getMessage());
        }
        return list;
    }

    /**
     * Keys each shown item by its category, so if two shown items share a category, the later one
     * in the list replaces the earlier. A null list gives an empty map.
     */
    public HashMap<String, ListAdvItem> getShowList(ArrayList<ListAdvItem> itemList) {
       HashMap<String, ListAdvItem> map = new HashMap<>();
        if (itemList != null) {
            for (ListAdvItem item : itemList) {
                if (item.show) {
                    map.put(item.category, item);
                }
            }
        }

        return map;
    }

    public void doAdvRequest() {

    }


    /**
     * Keeps list order and selects only items that are both shown and flagged hasAdv; an item with
     * just one of the two flags is dropped. A null list gives an empty list.
     */
    public ArrayList<ListAdvItem> getHasAdvList(ArrayList<ListAdvItem> list) {
        ArrayList<ListAdvItem> hasAdvList = new ArrayList<>();
        if (list != null) {
            for (ListAdvItem item : list) {
                if (item.show && item.hasAdv) {
                    hasAdvList.add(item);
                }
            }
        }

        return hasAdvList;
    }

    /**
     * Takes one precise battery reading and a fresh AdvPositionConfig, then builds the rows
     * through getNoAdListItems.
     */
    public ArrayList<ListDataItem> initNoAdvData(TimeCalculator timeCalculator,
                                                 HashMap<String, ListAdvItem> advItemMap) {
        BatteryStats batteryStats = new BatteryStats(mContext);
        float perve = batteryStats.getLevelAccurate();
        AdvPositionConfig advPositionConfig = new AdvPositionConfig();
        return getNoAdListItems(timeCalculator, advItemMap, advPositionConfig,
                perve);
    }

    /**
     * Builds one row per category key in the map. A null map gives an empty list without sorting;
     * an empty map gives an empty list.
     */
    public ArrayList<ListDataItem> getNoAdListItems(TimeCalculator timeCalculator,
                                                    HashMap<String, ListAdvItem> hasNoAdvMap,
                                                    AdvPositionConfig advPositionConfig, float percent) {
        ArrayList<ListDataItem> noAdListItems = new ArrayList<>();
        if (hasNoAdvMap != null) {
            // Every category key must have an entry in all three config maps, because the Integer
            // lookups below are unboxed to int and a missing key throws NullPointerException.
            HashMap<String, Integer> typeIdMap = advPositionConfig.getKeyTypeIdConfig();
            HashMap<String, Integer> iconIdMap = advPositionConfig.getKeyIconIdConfig();
            HashMap<String, Integer> titleIdMap = advPositionConfig.getKeyTitleIdConfig();
            if (hasNoAdvMap.size() > 0) {
                for (String category : hasNoAdvMap.keySet()) {
                    // All rows use the same battery percent; only the category passed to
                    // TimeCalculator differs between them.
                    String leftTime = timeCalculator.getRemainingTime(percent, category);
                    ListAdvItem listAdvItem = hasNoAdvMap.get(category);
                    int weight = listAdvItem.weight;
                    int viewType = typeIdMap.get(category);
                    int iconId = iconIdMap.get(category);
                    int titleId = titleIdMap.get(category);
                    noAdListItems.add(new ListDataItem(viewType, leftTime, iconId, titleId, weight, false));
                }
            }
            // HashMap iteration order is unspecified, so this sort is what fixes the row order;
            // Collections.sort is stable, so rows with equal weight keep their iteration order.
            doSort(noAdListItems);
        }
        return noAdListItems;
    }

    /**
     * Sorts in place with the smallest weight first: for weights 5 and 2, compare returns 3, so
     * the row with weight 2 is placed ahead.
     */
    public void doSort(ArrayList<ListDataItem> itemList) {
        Collections.sort(itemList, new Comparator<ListDataItem>() {

            @Override
            public int compare(ListDataItem o1, ListDataItem o2) {
                return o1.getWeight() - o2.getWeight();
            }
        });
    }

    public ArrayList<ListDataItem> getHasAdListItems(TimeCalculator timeCalculator,
                                                     HashMap<String, ListAdvItem> advItemMap,
                                                     AdvPositionConfig advPositionConfig, float percent) {
        ArrayList<ListDataItem> adListItems = new ArrayList<>();
        advPositionConfig.getSpaceKeyConfig();
        advPositionConfig.getKeyTypeIdConfig();
        return adListItems;
    }

    /**
     * advItemMap must not be null, since its size is read for the first log line. Both partial
     * lists share one battery reading and one AdvPositionConfig; the second list is appended to
     * the first, and the whole is sorted again so rows from both lists interleave by weight.
     */
    public ArrayList<ListDataItem> getListDataItems(TimeCalculator calculator,
                                                    HashMap<String, ListAdvItem> advItemMap) {
        ArrayList<ListDataItem> resultItemList;
        Log.d(Constants.TAG, "the should show item size: " + advItemMap.size());

        AdvPositionConfig advPositionConfig = new AdvPositionConfig();

        BatteryStats batteryStats = new BatteryStats(mContext);
        float percnet = batteryStats.getLevelAccurate();
        ArrayList<ListDataItem> hasAdList = getHasAdListItems(calculator,
                advItemMap, advPositionConfig, percnet);
        Log.d(Constants.TAG, "the has Ad item size: " + hasAdList.size());

        ArrayList<ListDataItem> noAdList = getNoAdListItems(calculator,
                advItemMap, advPositionConfig, percnet);
        Log.d(Constants.TAG, "the no Ad item size: " + noAdList.size());

        hasAdList.addAll(noAdList);

        resultItemList = hasAdList;
        Log.d(Constants.TAG, "the total item size: " + resultItemList.size());

        doSort(resultItemList);

        return resultItemList;
    }

    /**
     * If any argument is null, the method returns without changing items or notifying the adapter.
     * Otherwise items are updated in place and the adapter is notified once, after the loop.
     */
    public void updateListData(PowerInfoAdapter powerInfoAdapter,
                               ArrayList<ListDataItem> listDataItems,
                               TimeCalculator timeCalculator, float percent) {
        if (powerInfoAdapter == null) {
            return;
        }
        if (listDataItems == null) {
            return;
        }
        if (timeCalculator == null) {
            return;
        }
        // Refresh the remaining time of each item by its category
        for (ListDataItem item : listDataItems) {
            int itemTypeId = item.getTypeId();
            // Each type id from 101 to 109 maps to one category string; for example, an item with
            // type id 104 gets the "music" time. Any other id leaves that item's time unchanged.
            switch (itemTypeId) {
                case 101:
                    item.setLeftTime(timeCalculator.getRemainingTime(percent,
                            "call"));
                    break;
                case 102:
                    item.setLeftTime(timeCalculator.getRemainingTime(percent,
                            "cmm"));
                    break;
                case 103:
                    item.setLeftTime(timeCalculator.getRemainingTime(percent,
                            "game"));
                    break;
                case 104:
                    item.setLeftTime(timeCalculator.getRemainingTime(percent,
                            "music"));
                    break;
                case 105:
                    item.setLeftTime(timeCalculator.getRemainingTime(percent,
                            "news"));
                    break;
                case 106:
                    item.setLeftTime(timeCalculator.getRemainingTime(percent,
                            "shopping"));
                    break;
                case 107:
                    item.setLeftTime(timeCalculator.getRemainingTime(percent,
                            "standby"));
                    break;
                case 108:
                    item.setLeftTime(timeCalculator.getRemainingTime(percent,
                            "video"));
                    break;
                case 109:
                    item.setLeftTime(timeCalculator.getRemainingTime(percent,
                            "wifi"));
                    break;
            }
        }
        powerInfoAdapter.notifyDataSetChanged();
    }
}
