/*
 * The constructor builds fixed lookup tables keyed by category names such as "game", "cmm" and
 * "standby". They map each name to a scene type id, a drawable icon id and a string title id, and
 * also map between category names and space keys. The getters return the live HashMaps, so a
 * change made through one caller is seen by every user of the same instance.
 */
package com.dalrira.powermaster.scene;

import com.dalrira.powermaster.R;

import java.util.HashMap;

public class SceneConfig {

    /**
     * These are the values that keyTypeIdConfig maps each category name to.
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
     * Covers six categories only. call, wifi and standby have no entry, so get returns null for
     * them, just as it does for the five categories stored with null.
     */
    private HashMap<String, String> keySpaceConfig = new HashMap<>();
    private HashMap<String, String> spaceKeyConfig = new HashMap<>();
    private HashMap<String, Integer> keyTypeIdConfig = new HashMap<>();
	private HashMap<String, Integer> keyIconIdConfig = new HashMap<>();
	private HashMap<String, Integer> keyTitleIdConfig = new HashMap<>();

    public SceneConfig() {
        initPosition();
    }

    private void initPosition() {
        keySpaceConfig.put("game","FaaGAshXbL");
        // These keys are present with null values, so containsKey returns true while get returns
        // null.
        keySpaceConfig.put("music",null);
        keySpaceConfig.put("news",null);
        keySpaceConfig.put("cmm",null);
        keySpaceConfig.put("video",null);
        keySpaceConfig.put("shopping",null);

        // Reverse lookup from space key to category. Only game's key also appears in
        // keySpaceConfig; the music through shopping keys have no matching value there.
        spaceKeyConfig.put("FaaGAshXbL","game");
        spaceKeyConfig.put("key3","music");
        spaceKeyConfig.put("key4","news");
        spaceKeyConfig.put("key5","cmm");
        spaceKeyConfig.put("key6","video");
        spaceKeyConfig.put("key7","shopping");

        // All nine category names appear in the type, icon and title maps, so these three share
        // one key set.
        keyTypeIdConfig.put("game", GAME);
        keyTypeIdConfig.put("video", VIDEO);
        keyTypeIdConfig.put("music", MUSIC);
        keyTypeIdConfig.put("news", NEWS);
        keyTypeIdConfig.put("cmm", COMMUNICATION);
        keyTypeIdConfig.put("shopping", SHOPPING);
        keyTypeIdConfig.put("call", CALL);
        keyTypeIdConfig.put("wifi", WIFI);
        keyTypeIdConfig.put("standby", STANDBY);

		keyIconIdConfig.put("game", R.drawable.ic_game);
        keyIconIdConfig.put("video", R.drawable.ic_video);
        keyIconIdConfig.put("music", R.drawable.ic_music);
        keyIconIdConfig.put("news", R.drawable.ic_news);
        keyIconIdConfig.put("cmm", R.drawable.ic_mes);
        keyIconIdConfig.put("shopping", R.drawable.ic_shop);
        keyIconIdConfig.put("call",R.drawable.ic_phone);
        keyIconIdConfig.put("wifi",R.drawable.ic_wifi);
        keyIconIdConfig.put("standby",R.drawable.ic_standby);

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

	public HashMap<String,Integer> getKeyIconIdConfig(){
		return keyIconIdConfig;
	}

	public HashMap<String,Integer> getKeyTitleIdConfig(){
		return keyTitleIdConfig;
	}
}
