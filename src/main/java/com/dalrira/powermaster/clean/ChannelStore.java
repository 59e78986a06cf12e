/*
 * Keeps a channel value and a signature value mirrored in two stores: the SharedPreferences file
 * "QKChannel" and a serialized single-entry HashMap under the external cache directory.
 * resolveChannel and resolveSignature read both copies and fill whichever is empty from the other.
 * When both are empty they use the argument instead, and in every case they return the result.
 * saveChannel writes preferences first and then the file through persistChannelMap. When both
 * copies are present the preferences copy is returned and nothing is written, even if the two
 * differ.
 */
package com.dalrira.powermaster.clean;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.dalrira.powermaster.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;

public class ChannelStore {

    private static final String CHANNEL_KEY = "channel_number";

    private static HashMap<String, String> loadChannelMap(Context context, String key) {
        ObjectInputStream ois = null;
        // The key decides the file: CHANNEL_KEY maps to "channel" and every other key, such as
        // "app_signature", maps to "signature". persistChannelMap builds the same path, so the two
        // must change together.
        String path = String.format("%s/.QKChannel/%s/%s",
                context.getExternalCacheDir(),
                "com.dalrira.powermaster",
                CHANNEL_KEY.equals(key) ? "channel" : "signature");
        if (Constants.DBG)
            Log.i(Constants.TAG, "Path is " + path);
        if (new File(path).exists())
        {
            try {
                // Deserialization accepts only HashMap and String class descriptors and refuses
                // proxies. A file holding any other type fails with InvalidClassException, and the
                // method falls through to the empty map.
                ois = new ObjectInputStream(new FileInputStream(path)) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                        String name = desc.getName();
                        if (!HashMap.class.getName().equals(name)
                                && !String.class.getName().equals(name)) {
                            throw new InvalidClassException(name, "Unexpected class in channel map");
                        }
                        return super.resolveClass(desc);
                    }

                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces)
                            throws IOException, ClassNotFoundException {
                        throw new InvalidClassException("Unexpected proxy class in channel map");
                    }
                };
                // The cast is unchecked. If the file lacks the requested key, the caller's get
                // returns null, which the resolve methods treat like an empty value.
                HashMap<String, String> channelMap = (HashMap<String, String>) ois.readObject();
                return channelMap;

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        // Reached when the file is absent or reading it failed, so callers never receive null.
        return new HashMap<String, String>();
    }

    private static void saveChannel(Context context, String key, String channel) {
        SharedPreferences sp = context.getSharedPreferences("QKChannel",0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, channel);
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();

        persistChannelMap(context, key, channel);
    }

    public static String resolveChannel(Context context, String channel) {
        SharedPreferences sp = context.getSharedPreferences("QKChannel",0);
        String chan1 = sp.getString(CHANNEL_KEY, null);
        String chan2 = loadChannelMap(context, CHANNEL_KEY).get(CHANNEL_KEY);
        // Example: empty preferences and a file holding "a" return "a" and rewrite both copies
        // with it; preferences "b" and a file holding "c" return "b" and write nothing.
        if (TextUtils.isEmpty(chan1) && TextUtils.isEmpty(chan2)) {
            chan1 = channel;
            saveChannel(context, CHANNEL_KEY, channel);
        } else if (TextUtils.isEmpty(chan1)) {
            chan1 = chan2;
            saveChannel(context, CHANNEL_KEY, chan2);
        } else if (TextUtils.isEmpty(chan2)) {
            saveChannel(context, CHANNEL_KEY, chan1);
        }

        return chan1;
    }

    public static String resolveSignature(Context context, String signature) {
        String keyword = "app_signature";
        SharedPreferences sp = context.getSharedPreferences("QKChannel",0);
        String sign1 = sp.getString(keyword, null);
        String sign2 = loadChannelMap(context, keyword).get(keyword);
        if (TextUtils.isEmpty(sign1) && TextUtils.isEmpty(sign2)) {
            sign1 = signature;
            saveChannel(context, keyword, signature);
        } else if (TextUtils.isEmpty(sign1)) {
            sign1 = sign2;
            saveChannel(context, keyword, sign2);
        } else if (TextUtils.isEmpty(sign2)) {
            saveChannel(context, keyword, sign1);
        }

        return sign1;
    }

    private static void persistChannelMap(Context context, String key, String channel) {
        ObjectOutputStream oos = null;
        try {
            String path = String.format("%s/.QKChannel/%s/%s",
                    context.getExternalCacheDir(),
                    "com.dalrira.powermaster",
                    CHANNEL_KEY.equals(key) ? "channel" : "signature");
            File dir = new File(path);
            // If the parent directory is missing and cannot be created, nothing is written and no
            // error is reported.
            if (!dir.getParentFile().exists() && !dir.getParentFile().mkdirs())
                return;

            oos = new ObjectOutputStream(new FileOutputStream(path));
            // The file is overwritten with a map holding only this key, so the key's earlier
            // contents are replaced rather than merged.
            HashMap<String, String> channelMap = new HashMap<String, String>();
            channelMap.put(key, channel);
            oos.writeObject(channelMap);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
