// Stand-in for the IM core library's SharedPreferences-backed Long value.
package com.inverce.mod.core.configuration.shared;

import android.content.SharedPreferences;

public class SharedLongValue extends SharedValue<Long> {

    public SharedLongValue(String key, String store, Long defaultValue) {
        super(key, store, defaultValue);
    }

    @Override
    protected Long read(SharedPreferences prefs) {
        return prefs.getLong(key, 0L);
    }

    @Override
    protected void write(SharedPreferences.Editor editor, Long value) {
        editor.putLong(key, value);
    }
}
