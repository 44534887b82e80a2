// Stand-in for the IM core library's SharedPreferences-backed Integer value.
package com.inverce.mod.core.configuration.shared;

import android.content.SharedPreferences;

public class SharedIntValue extends SharedValue<Integer> {

    public SharedIntValue(String key, String store, Integer defaultValue) {
        super(key, store, defaultValue);
    }

    @Override
    protected Integer read(SharedPreferences prefs) {
        return prefs.getInt(key, 0);
    }

    @Override
    protected void write(SharedPreferences.Editor editor, Integer value) {
        editor.putInt(key, value);
    }
}
