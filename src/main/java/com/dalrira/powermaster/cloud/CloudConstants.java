/*
 * Key names used in the combo JSON response, the prefix added to each API name in requests, and
 * the two API names fixed in code.
 */
package com.dalrira.powermaster.cloud;

public interface CloudConstants {

    String JSON_TAG_RESULT = "result";
    String JSON_TAG_ERROR  = "error";
    String JSON_TAG_DATA   = "data";
    String JSON_TAG_ATTRIBUTE = "attribute";
    String JSON_TAG_APIS = "apis";

    String RESULT_FALSE = "false";

    String API_PREFIX = "PowerMaster/3.0.0/";
    String TAG_ARRAY = "[";

    String API_CLEAN_WHITE_LIST = "clean_white_list";

    String COMPETITION_BLACK_LIST = "competition_black_list";
}
