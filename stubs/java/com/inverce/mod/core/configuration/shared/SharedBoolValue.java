// Stand-in for the IM core library's SharedPreferences-backed Boolean value.
package com.inverce.mod.core.configuration.shared;

import android.content.SharedPreferences;

public class SharedBoolValue extends SharedValue<Boolean> {

    public SharedBoolValue(String key, Boolean defaultValue) {
        super(key, DEFAULT_STORE, defaultValue);
    }

    @Override
    protected Boolean read(SharedPreferences prefs) {
        return prefs.getBoolean(key, false);
    }

    @Override
    protected void write(SharedPreferences.Editor editor, Boolean value) {
        editor.putBoolean(key, value);
    }
}
