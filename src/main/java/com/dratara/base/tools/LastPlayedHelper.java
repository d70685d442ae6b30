/*
 * Keeps a most-recent-first list of played items, unique by id, as a JSON array string under
 * "lastPlayedItems" in the preferences. addItem puts the new item first and copies the older
 * entries behind it. The getters parse the stored string and return null when it is missing or
 * cannot be parsed.
 */
package com.dratara.base.tools;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LastPlayedHelper {

    private static String TAG = LastPlayedHelper.class.getSimpleName();

    private static String LAST_PLAYED_KEY = "lastPlayedItems";

    private static int MAX_ITEMS = 10;

    /**
     * Adds the last played alarm item in the right order for the app
     */
    public static synchronized void addItem(SharedPreferences preferences, JSONObject item) throws JSONException {

        JSONArray lastPlayedItems = getLastPlayedItems(preferences);

        if(lastPlayedItems==null){
            lastPlayedItems = new JSONArray();
        }

        JSONArray newLastPlayedItems = new JSONArray();
        newLastPlayedItems.put(item);

        // The loop reads the first MAX_ITEMS + 1 stored entries (indices 0 to 10), so the saved
        // list holds at most twelve items. An entry with the same id as the new item is dropped,
        // so replaying id 3 moves it to the front.
        for(int i=0; i<lastPlayedItems.length() && i<=MAX_ITEMS; i++){

            // check for id
            if(lastPlayedItems.getJSONObject(i).getInt("id") != item.getInt("id")){
                newLastPlayedItems.put(lastPlayedItems.get(i));
            }

        }

        preferences.edit().putString(LAST_PLAYED_KEY, newLastPlayedItems.toString()).commit();
    }

    /**
     * Return the last played alarm item, which is the first item in the array
     */
    public static JSONObject getLastPlayedItem(SharedPreferences preferences){

        JSONObject item = null;
        String lastPlayedStr = preferences.getString(LAST_PLAYED_KEY, null);

        if(lastPlayedStr!=null){

            try {
                JSONArray lastPlayedItems = new JSONArray(lastPlayedStr);
                // An empty stored array gives null, the same result as a missing key.
                if(lastPlayedItems.length()>0){
                    item = lastPlayedItems.getJSONObject(0);
                }

            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }

        }

        return item;
    }

    /**
     * Returns null, not an empty array, when nothing is stored or the string does not parse.
     * addItem replaces that null with an empty array.
     */
    public static JSONArray getLastPlayedItems(SharedPreferences preferences) {

        String lastPlayedItemsStr = preferences.getString(LAST_PLAYED_KEY, null);

        Log.d(TAG, "lastPlayedItems: "+lastPlayedItemsStr);

        JSONArray lastPlayedItems = null;


        if(lastPlayedItemsStr!=null){
            try {
                lastPlayedItems = new JSONArray(lastPlayedItemsStr);

            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }

        }

        return lastPlayedItems;
    }

}
