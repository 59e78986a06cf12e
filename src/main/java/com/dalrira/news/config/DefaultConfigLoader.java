/*
 * Loads the preinstalled configuration that ships with the app. On a reset it first runs the
 * inherited ConfigStore reset. Then, for each name that ConfigGroup.getGroupNames reports, it
 * opens a bundled XML asset, parses it into a key/value map with XmlConfigParser and merges that
 * map into the matching in-memory group.
 */
package com.dalrira.news.config;

import android.content.Context;
import android.content.res.AssetManager;

import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.StreamUtils;
import com.dalrira.news.utils.XmlConfigParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 默认预装配置加载.
 */
class DefaultConfigLoader extends ConfigStore {

    DefaultConfigLoader(Context context) {
        super(context);
    }

    @Override
    boolean clearAll() {
        // The parent reset runs before any asset is read, so the asset values are merged in after
        // it.
        super.clearAll();

        // A missing or malformed asset is only logged, and that group is skipped. The loop goes on
        // with the next name, and the method still returns true.
        for (String type : ConfigGroup.getGroupNames()) {
            String assetName = "com.dalrira.news.assets.config_default_" + type + ".xml";
            BufferedInputStream bis = null;

            try {
                AssetManager am = context.getAssets();
                bis = new BufferedInputStream(am.open(assetName));
                HashMap<String, Object> data = XmlConfigParser.parse(bis);
                Map<String, Object> group = getOrCreateGroup(type);
                group.putAll(data);
            } catch (XmlPullParserException | IOException e) {
                Logger.error("DefaultConfig", "getSharedPreferences failed type: " + type);
                e.printStackTrace();
            } finally {
                // When am.open throws, bis is still null at this point, so the close helper can be
                // handed null.
                StreamUtils.closeQuietly(bis);
            }
        }
        return true;
    }
}
