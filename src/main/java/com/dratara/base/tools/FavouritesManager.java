/*
 * Keeps the favourite streams as a JSON array string under "favourites" in the given preferences,
 * with one entry per stream id. Every method re-reads the string, and addStream and removeStream
 * rewrite it whole. All methods are synchronized on the class, so these read-modify-write steps do
 * not interleave within the process.
 */
package com.dratara.base.tools;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helps to manage the favourite streams
 */
public class FavouritesManager {

    private static String FAVOURITES_KEY = "favourites";

    public synchronized static void addStream(SharedPreferences preferences,  JSONObject stream) throws JSONException {

        // Duplicates are decided by id through isFavourite, so adding the same stream twice stores
        // it once.
        if(isFavourite(preferences, stream)==false){

            JSONArray streams = getStreams(preferences);
            streams.put(stream);

            preferences.edit().putString(FAVOURITES_KEY, streams.toString()).commit();

        }
    }

    public synchronized static JSONArray getStreams(SharedPreferences preferences) throws JSONException {


        // A missing key yields an empty array.
        return new JSONArray(preferences.getString(FAVOURITES_KEY, new JSONArray().toString()));
    }

    public synchronized static boolean isFavourite(SharedPreferences preferences, JSONObject checkItem) throws JSONException {


        JSONArray streams = getStreams(preferences);
        boolean isFavourite = false;

        for(int i=0; i<streams.length(); i++){
            try {
                // A stored entry without an id is skipped. A checkItem without an id makes every
                // comparison fail, so the result is false.
                if (streams.getJSONObject(i).getInt("id") == checkItem.getInt("id")) {
                    isFavourite = true;
                    break;
                }
            }
            catch(JSONException e){
               // ignore entries that can't be compared
            }
        }


        return isFavourite;
    }

    public synchronized static void removeStream(SharedPreferences preferences, int id) throws JSONException {


        JSONArray streams = getStreams(preferences);
        JSONArray newStreamArray = new JSONArray();

        for(int i=0; i<streams.length(); i++){
            // Unlike isFavourite, an entry without an id throws here, and nothing is saved.
            if(streams.getJSONObject(i).getInt("id")!=id){
                newStreamArray.put(streams.getJSONObject(i));
            }
        }


        preferences.edit().putString(FAVOURITES_KEY, newStreamArray.toString()).commit();

    }

}
