/*
 * Null-tolerant helpers for collections, arrays and JSON arrays: size and emptiness checks that
 * accept null, trimming from either end of a list, bounds-checked list access that yields null,
 * and an ArrayList factory with spare capacity. All methods are static and keep no state, so they
 * can be called in any order.
 */
package com.dalrira.news.utils;

import com.dalrira.news.annotation.KeepSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;

@KeepSource
public class Collections {
    public static int getSize(Collection<?> collection){
        // Null gives -1 rather than 0, so callers can tell a missing collection from an empty one.
        return collection == null ? -1 : collection.size();
    }

    public static int getSize(Object[] list){
        return list == null ? -1 : list.length;
    }

    public static boolean isEmpty(Collection<?> list){
        return (list == null || list.isEmpty());
    }

    public static boolean isEmpty(Object[] list) {
        return (list == null || list.length == 0);
    }


    public static boolean isEmpty(JSONArray json){
        return (json == null || json.length() == 0);
    }

    public static boolean isNotEmpty(Object[] list){
        return !isEmpty(list);
    }

    public static boolean isNotEmpty(Collection<?> list){
        return !isEmpty(list);
    }

    public static void removeLast(List<?> list, int count){
        if(list == null || list.isEmpty() || count <= 0){
            return;
        }

        for(int index = 0; index < count; index ++){
            // Size is re-read on each pass, so a count larger than the list stops once it is
            // empty; for example, a count of 5 on a 3-element list removes 3.
            int size = list.size();
            if(size == 0){
                return;
            }

            list.remove(size - 1);
        }
    }
    public static void removeFirst(List<?> list, int count){
        if(list == null || list.isEmpty() || count <= 0){
            return;
        }

        for(int index = 0; index < count; index ++){
            // Each removal shifts the remaining elements left, so index 0 is always the current
            // first element.
            list.remove(0);
        }
    }

    /**
     * Demo run: dropping the first two of "1".."4" prints [3, 4].
     */
    public static void main(String[] args) {
        List<String> list = newArrayList("1", "2", "3", "4");
        removeFirst(list, 2);
        System.out.println(list);
    }

    /**
     * 如果为空返回null，也可以直接判断返回值为nulll
     */
    public static  <T> T getLast(List<T> list){

        if(isEmpty(list)){
            return null;
        }

        return list.get(list.size() - 1);
    }

    /**
     * @return 如果为空或者索引不合法，返回null
     */
    public static  <T> T getAtIndex(List<T> list, int index){

        if(isEmpty(list)){
            return null;
        }
        if(index < 0 || index >= list.size()){
            return null;
        }

        return  list.get(index);
    }


    public static <E> ArrayList<E> newArrayList(E... elements) {
        // Integer arithmetic adds about 10% plus 5 slots; for 4 elements, 440 / 100 = 4, plus 5
        // gives 9.
        int capacity = (elements.length * 110) / 100 + 5;
        ArrayList<E> list = new ArrayList<E>(capacity);
        java.util.Collections.addAll(list, elements);
        return list;
    }
}
