/*
 * Stores a String-to-String map in one TEXT column as a JSON object string and rebuilds the map
 * from that string on read.
 */
package com.app.fotogis.model;

import com.raizlabs.android.dbflow.converter.TypeConverter;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class HshMapConverter extends TypeConverter<String, HashMap<String, String>> {

    @Override
    public String getDBValue(HashMap<String, String> model){
        return new JSONObject(model).toString();
    }

    @Override
    public HashMap<String, String> getModelValue(String data){
        HashMap<String, String> map = new HashMap<String, String>();
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(data);
            Iterator<?> keys = jObject.keys();

            while( keys.hasNext() ){
                String key = (String)keys.next();
                // Values become text through toString, so a nested object or a number comes back
                // as its JSON text and JSON null as the string "null".
                String value = jObject.get(key).toString();
                map.put(key, value);

            }
        } catch (JSONException e) {
            // Malformed JSON is only logged, and an empty map is returned.
            e.printStackTrace();
        }

        return map;
    }
}
