/*
 * Pairs a listener that subscribes and unsubscribes loaders with a loader that takes data,
 * refreshes, and keeps that listener as its callback.
 */
package com.dalrira.news.view.holder;

public interface ItemContract {
    interface DataListener<DataType> extends ItemContract {
        void subscribe(DataLoader<DataType> subscriber);

        void unsubscribe(DataLoader subscriber);
    }

    interface DataLoader<DataType> extends ItemContract{
        void setData(DataType data);
        void refresh();
        void setCallback(DataListener<DataType> callback);
    }
}
