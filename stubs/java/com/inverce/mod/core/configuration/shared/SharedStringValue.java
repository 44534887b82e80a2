// Stand-in for the IM core library's SharedPreferences-backed String value.
package com.inverce.mod.core.configuration.shared;

import android.content.SharedPreferences;

public class SharedStringValue extends SharedValue<String> {

    public SharedStringValue(String key, String store, String defaultValue) {
        super(key, store, defaultValue);
    }

    @Override
    protected String read(SharedPreferences prefs) {
        return prefs.getString(key, null);
    }

    @Override
    protected void write(SharedPreferences.Editor editor, String value) {
        editor.putString(key, value);
    }
}
