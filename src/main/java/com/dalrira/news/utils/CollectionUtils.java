/*
 * Null-tolerant helpers for collections, arrays and JSON arrays. Size and emptiness checks accept
 * null, and the list trimming and lookup methods return quietly on null or out-of-range input. The
 * add helpers skip null values.
 */
package com.dalrira.news.utils;

import com.dalrira.news.annotation.KeepSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

@KeepSource
public class CollectionUtils {

    /**
     * Returns -1 for null so callers can tell a missing collection from an empty one, which gives
     * 0.
     */
    public static int size(Collection<?> list) {
        return list == null ? -1 : list.size();
    }

    public static int size(Object[] list) {
        return list == null ? -1 : list.length;
    }

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmpty(Object[] list) {
        return list == null || list.length == 0;
    }

    public static boolean isEmpty(JSONArray array) {
        return array == null || array.length() == 0;
    }

    public static boolean isNotEmpty(Object[] list) {
        return !isEmpty(list);
    }

    public static boolean isNotEmpty(Collection<?> list) {
        return !isEmpty(list);
    }

    /**
     * Removes up to num elements from the end; the size is rechecked each pass, so asking for 5 on
     * a 3-element list just empties it.
     */
    public static void removeTail(List<?> list, int num) {
        if (list != null && !list.isEmpty() && num > 0) {
            for (int i = 0; i < num; i++) {
                int size = list.size();
                if (size == 0) {
                    return;
                }
                list.remove(size - 1);
            }
        }
    }

    /**
     * Each removal at index 0 shifts the remaining elements on an ArrayList, so the cost grows
     * with both num and the list length.
     */
    public static void removeHead(List<?> list, int num) {
        if (list != null && !list.isEmpty() && num > 0) {
            for (int i = 0; i < num; i++) {
                if (list.isEmpty()) {
                    return;
                }
                list.remove(0);
            }
        }
    }

    /**
     * Trims "1","2","3","4" by two from the front and prints [3, 4].
     */
    public static void printSample(String[] args) {
        List<String> list = CollectionUtils.newArrayList("1", "2", "3", "4");
        CollectionUtils.removeHead(list, 2);
        System.out.println(list);
    }

    public static <T> T last(List<T> list) {
        return isEmpty(list) ? null : list.get(list.size() - 1);
    }

    public static <T> T getOrNull(List<T> list, int idx) {
        // Negative or too-large indexes and null or empty lists give null instead of throwing.
        return isEmpty(list) || idx < 0 || idx >= list.size() ? null : list.get(idx);
    }

    public static <E> ArrayList<E> newArrayList(E... elements) {
        // Leave about 10% spare room plus a few slots
        int capacity = elements.length * 110 / 100 + 5;
        // For 10 elements the capacity is 10*110/100+5 = 16.
        ArrayList<E> list = new ArrayList<>(capacity);
        Collections.addAll(list, elements);
        return list;
    }

    public static <T> void addIfNotNull(Collection<T> list, T unit) {
        if (unit != null) {
            list.add(unit);
        }
    }

    public static <T> void addAllIfNotNull(Collection<T> list, Collection<T> units) {
        if (units != null) {
            list.addAll(units);
        }
    }

}
