/*
 * Wraps a Gson instance behind a small abstract JSON API, with one shared static converter. The
 * Gson writes nulls and leaves out final, transient and static fields, as well as fields carrying
 * KeepField. fromJson and the per-element step of fromJsonList lock on the same converter
 * instance.
 */
package com.dalrira.news.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.dalrira.news.annotation.KeepSource;

import java.io.Reader;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *     description: encapsulates Json conversion
 * </pre>
 */
@KeepSource
public abstract class JSONConverter {

    public static GsonConverter converter = new GsonConverter();

    public abstract String toJson(Object o);

    public abstract <T> T fromJson(String json, Class<T> clz);

    /**
     * After reset, converter stays null until something assigns it again, so callers reaching
     * through the field get a NullPointerException.
     */
    public static void reset() {
        converter = null;
    }


    /**
     * fields or classes carrying this annotation are left out by {@link GsonConverter}
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface KeepField {
    }

    public static class GsonConverter extends JSONConverter {

        Gson gson;

        GsonConverter() {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.serializeNulls();
            // Replaces Gson's default excluded modifiers, so final fields are skipped as well as
            // transient and static ones.
            gsonBuilder.excludeFieldsWithModifiers(new int[]{Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC});
            // skip fields and classes annotated with KeepField
            gsonBuilder.setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return f.getAnnotation(KeepField.class) != null;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clz) {
                    return clz.getAnnotation(KeepField.class) != null;
                }
            });
            gson = gsonBuilder.create();
        }

        @Override
        public synchronized <T> T fromJson(String json, Class<T> tClass) {
            return gson.fromJson(json, tClass);
        }

        public <T> List<T> fromJsonList(Reader json, Class<T> tClass) {
            List<T> records = new ArrayList<>();
            // The whole input is parsed into a tree first. A top-level value that is not an array
            // makes getAsJsonArray throw IllegalStateException, and an empty array gives an empty
            // list.
            JsonElement jsonElement = new JsonParser().parse(json);

            for (JsonElement element : jsonElement.getAsJsonArray()) {
                synchronized (GsonConverter.this) {
                    records.add(gson.fromJson(element, tClass));
                }
            }

            return records;
        }

        @Override
        public String toJson(Object obj) {
            return gson.toJson(obj);
        }
    }
}
