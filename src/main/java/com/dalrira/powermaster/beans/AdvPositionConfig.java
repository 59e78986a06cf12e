/*
 * Builds fixed lookup tables for list categories when constructed. Category keys such as "game" or
 * "cmm" map to a placement id, a numeric type, a drawable and a string resource, and a reverse
 * table maps placement ids back to categories. The getters return the live maps, so a caller's
 * edits are seen by every other holder of the same instance. get returns null both for keys
 * missing from a map and for categories stored with a null value.
 */
package com.dalrira.powermaster.beans;

import com.dalrira.powermaster.R;

import java.util.HashMap;

/**
 * 广告数据配置
 *
 */
public class AdvPositionConfig {

    /**
     * Numeric type ids, one per category, stored as the values of keyTypeIdConfig.
     */
    public static final int GAME = 103;
    public static final int VIDEO = 108;
    public static final int MUSIC = 104;
    public static final int NEWS = 105;
    public static final int COMMUNICATION = 102;
    public static final int SHOPPING = 106;
    public static final int CALL = 101;
    public static final int WIFI = 109;
    public static final int STANDBY = 107;

    /**
     * Category to placement id; only "game" has a non-null id, and "call", "wifi" and "standby"
     * have no entry at all.
     */
    private HashMap<String,String> keySpaceConfig;
    /**
     * Reverse of keySpaceConfig for the six ad categories; the other five keys are fixed strings
     * that do not appear as values in keySpaceConfig, since those entries are null.
     */
    private HashMap<String,String> spaceKeyConfig;
    private HashMap<String,Integer> keyTypeIdConfig;
    private HashMap<String,Integer> keyIconIdConfig;
    private HashMap<String,Integer> keyTitleIdConfig;

    public AdvPositionConfig(){
        keySpaceConfig = new HashMap<>();
        spaceKeyConfig = new HashMap<>();
        keyTypeIdConfig = new HashMap<>();
        keyIconIdConfig = new HashMap<>();
        keyTitleIdConfig = new HashMap<>();
        initPosition();
    }
    private void initPosition() {
        // 第一部分 ：广告位占位id
        keySpaceConfig.put("game", "FaaGAshXbL");
        keySpaceConfig.put("music", null);
        keySpaceConfig.put("news", null);
        keySpaceConfig.put("cmm", null);
        keySpaceConfig.put("video", null);
        keySpaceConfig.put("shopping", null);


        // 第二部分 ：key-type配置
        spaceKeyConfig.put("FaaGAshXbL", "game");
        spaceKeyConfig.put("key3", "music");
        spaceKeyConfig.put("key4", "news");
        spaceKeyConfig.put("key5", "cmm");
        spaceKeyConfig.put("key6", "video");
        spaceKeyConfig.put("key7", "shopping");


        // 第三部分 ：类型、图标与标题资源
        keyTypeIdConfig.put("game", GAME);
        keyTypeIdConfig.put("video", VIDEO);
        keyTypeIdConfig.put("music", MUSIC);
        keyTypeIdConfig.put("news", NEWS);
        keyTypeIdConfig.put("cmm", COMMUNICATION);
        keyTypeIdConfig.put("shopping", SHOPPING);
        keyTypeIdConfig.put("call", CALL);
        keyTypeIdConfig.put("wifi", WIFI);
        keyTypeIdConfig.put("standby", STANDBY);

        keyIconIdConfig.put("game", R.drawable.game_image);
        keyIconIdConfig.put("video", R.drawable.movie_image);
        keyIconIdConfig.put("music", R.drawable.music_image);
        keyIconIdConfig.put("news", R.drawable.news_image);
        keyIconIdConfig.put("cmm", R.drawable.communication_image);
        keyIconIdConfig.put("shopping", R.drawable.shopping_image);
        keyIconIdConfig.put("call", R.drawable.phone_image);
        keyIconIdConfig.put("wifi", R.drawable.wifi_image);
        keyIconIdConfig.put("standby", R.drawable.standby_image);

        keyTitleIdConfig.put("game", R.string.name_game);
        keyTitleIdConfig.put("video", R.string.name_video);
        keyTitleIdConfig.put("music", R.string.name_music);
        keyTitleIdConfig.put("news", R.string.name_news);
        keyTitleIdConfig.put("cmm", R.string.name_communication);
        keyTitleIdConfig.put("shopping", R.string.name_shopping);
        keyTitleIdConfig.put("call", R.string.name_call);
        keyTitleIdConfig.put("wifi", R.string.name_wifi);
        keyTitleIdConfig.put("standby", R.string.name_standby);
    }
    public HashMap<String, String> getKeySpaceConfig() {
        return keySpaceConfig;
    }
    public HashMap<String, String> getSpaceKeyConfig() {
        return spaceKeyConfig;
    }
    public HashMap<String, Integer> getKeyTypeIdConfig() {
        return keyTypeIdConfig;
    }
    public HashMap<String, Integer> getKeyIconIdConfig() {
        return keyIconIdConfig;
    }
    public HashMap<String, Integer> getKeyTitleIdConfig() {
        return keyTitleIdConfig;
    }
}
