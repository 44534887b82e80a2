// Stand-in for the IM core library's SharedPreferences-backed value.
package com.inverce.mod.core.configuration.shared;

import android.content.Context;
import android.content.SharedPreferences;

import com.inverce.mod.core.IM;

/**
 * A value stored under key in the SharedPreferences file named store, read back as defaultValue
 * while nothing is stored.
 */
public abstract class SharedValue<T> {
    static final String DEFAULT_STORE = "im_shared_values";

    protected final String key;
    protected final String store;
    protected final T defaultValue;

    protected SharedValue(String key, String store, T defaultValue) {
        this.key = key;
        this.store = store;
        this.defaultValue = defaultValue;
    }

    protected SharedPreferences prefs() {
        return IM.context().getSharedPreferences(store, Context.MODE_PRIVATE);
    }

    public T get() {
        SharedPreferences prefs = prefs();
        return prefs.contains(key) ? read(prefs) : defaultValue;
    }

    public void set(T value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value == null) editor.remove(key);
        else write(editor, value);
        editor.apply();
    }

    protected abstract T read(SharedPreferences prefs);

    protected abstract void write(SharedPreferences.Editor editor, T value);
}
