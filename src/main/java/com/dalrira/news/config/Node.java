/*
 * Models a configuration node whose inheritance is declared by the base ids it lists, and which
 * looks values up through a fallback chain. Gson fills only id and baseIds, because children has
 * no @Expose. linkChildren must run before any resolve call, since it turns baseIds into the
 * children list. The resolve methods then try the node's own source first and take the first child
 * value that matches, or else the default.
 */
package com.dalrira.news.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dalrira.news.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

abstract class Node<T extends Node> {

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("id")
    @Nullable
    private String id;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("baseIds")
    @Nullable
    private List<String> baseIds;

    /**
     * Built only by linkChildren or addChild. Its order follows baseIds, and that order decides
     * which child wins a lookup.
     */
    @Nullable
    List<T> children;

    @Nullable
    String getId() {
        return id;
    }

    void setId(@Nullable String id) {
        this.id = id;
    }

    List<String> getBaseIds() {
        return baseIds;
    }

    void addChild(T child) {
        if (child != null) {
            if (children == null) {
                children = new ArrayList<>();
            }
            children.add(child);
        }
    }

    /**
     * Empty or null ids are skipped, but duplicates are kept, so one base can be linked twice.
     */
    void addBaseId(String baseId) {
        if (!TextUtils.isEmpty(baseId)) {
            if (baseIds == null) {
                baseIds = new ArrayList<>();
            }
            baseIds.add(baseId);
        }
    }

    void addBaseIdsFrom(@NonNull Node from) {
        List<String> targetBaseIds = from.baseIds;
        if (CollectionUtils.isNotEmpty(targetBaseIds)) {
            for (String item : targetBaseIds) {
                addBaseId(item);
            }
        }
    }

    /**
     * Collections are searched in argument order and the first id match wins. For example, if "a"
     * appears in both X and Y, the item from X is returned. An empty id yields null.
     */
    private T findById(String id, Collection<T>... collections) {
        T dst = null;
        if (!TextUtils.isEmpty(id)) {
            for (Collection<T> target : collections) {
                if (CollectionUtils.isNotEmpty(target)) {
                    for (T item : target) {
                        if (item != null && TextUtils.equals(id, item.getId())) {
                            dst = item;
                            break;
                        }
                    }
                    if (dst != null) {
                        break;
                    }
                }
            }
        }
        return dst;
    }

    /**
     * With no collections the existing children are left untouched. Otherwise they are rebuilt
     * from scratch, and base ids found in no collection are silently dropped.
     */
    void linkChildren(Collection<T>... collections) {
        if (!CollectionUtils.isEmpty(collections)) {
            if (children != null) {
                children.clear();
            } else {
                children = new ArrayList<>();
            }

            if (CollectionUtils.isNotEmpty(baseIds)) {
                for (String id : baseIds) {
                    T linked = findById(id, collections);
                    if (linked != null) {
                        children.add(linked);
                    }
                }
            }
        }
    }

    /**
     * 在当前对象查找，没找到再找children对象。
     */
    <V> V resolveValue(FallbackMapper<? super T, V> resolver, V defValue) {
        // A null compareTarget makes FallbackMapper compute on the object it was constructed with.
        return resolveWith(null, resolver, defValue);
    }

    /**
     * 在当前对象查找，没找到再找children对象。
     *
     * @param compareTarget 比较对象
     * @param defValue      默认值
     */
    <V> V resolveWith(T compareTarget, Resolver<? super T, V> resolver,
            V defValue) {
        // compareTarget is checked before any child, so it overrides every linked base.
        V dstValue = resolver.map(compareTarget);
        if (resolver.matches(dstValue)) {
            return dstValue;
        } else {
            dstValue = defValue;
        }

        // defValue is returned only if no child's value matches either.
        if (CollectionUtils.isNotEmpty(children)) {
            for (T item : children) {
                V temValue = resolver.map(item);
                if (resolver.matches(temValue)) {
                    dstValue = temValue;
                    break;
                }
            }
        }
        return dstValue;
    }

    /**
     * 在当前对象查找，没找到再找children对象。
     * 带key参数
     *
     * @param compareTarget 比较对象
     * @param key           key参数
     * @param defValue      默认值
     */
    <K, V> V resolveWithKey(T compareTarget, KeyedFetcher<? super T, K, V> k, K key,
            V defValue) {
        // Uses fetch rather than map, so the key reaches each candidate. Only matches comes from
        // Resolver.
        V dstValue = k.fetch(compareTarget, key);
        if (k.matches(dstValue)) {
            return dstValue;
        } else {
            dstValue = defValue;
        }

        if (CollectionUtils.isNotEmpty(children)) {
            for (T item : children) {
                V temValue = k.fetch(item, key);
                if (k.matches(temValue)) {
                    dstValue = temValue;
                    break;
                }
            }
        }
        return dstValue;
    }

    interface Resolver<T, V> {
        V map(@NonNull T t);

        boolean matches(V v);
    }

    /**
     * Substitutes its stored object whenever map receives null, which is how resolveValue's null
     * target becomes a real lookup.
     */
    static abstract class FallbackMapper<T, V> implements Resolver<T, V> {
        private T dores;

        FallbackMapper(@NonNull T dore) {
            dores = dore;
        }

        @Override
        public final V map(@Nullable T t) {
            return t == null ? compute(dores) : compute(t);
        }

        abstract V compute(@NonNull T dore);
    }

    /**
     * Subclasses still have to provide map and matches from Resolver, although resolveWithKey
     * calls only fetch and matches.
     */
    static abstract class KeyedFetcher<T, K, V> implements Resolver<T, V> {
        abstract V fetch(T t, K k);
    }
}
