package com.dalrira.news.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads a map in the SharedPreferences file format: {@code <map>} holding {@code <string name="k">text</string>}
 * and {@code <int|long|float|boolean name="k" value="v"/>} entries.
 */
public class XmlConfigParser {

    public static HashMap<String, Object> parse(InputStream in) throws XmlPullParserException, IOException {
        HashMap<String, Object> map = new HashMap<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            String name = parser.getAttributeValue(null, "name");
            String value = parser.getAttributeValue(null, "value");
            if (name == null) {
                continue;
            }
            switch (tag) {
                case "string":
                    map.put(name, parser.nextText());
                    break;
                case "int":
                    map.put(name, Integer.parseInt(value));
                    break;
                case "long":
                    map.put(name, Long.parseLong(value));
                    break;
                case "float":
                    map.put(name, Float.parseFloat(value));
                    break;
                case "boolean":
                    map.put(name, Boolean.parseBoolean(value));
                    break;
                default:
                    throw new XmlPullParserException("unknown entry <" + tag + "> for " + name);
            }
        }
        return map;
    }
}
