/*
 * Fixes the second SharedStringValue argument to "fotogis", so callers pass only a key and a
 * default.
 */
package com.app.fotogis.tools;

import com.inverce.mod.core.configuration.shared.SharedStringValue;

public class StringConfig extends SharedStringValue {
    public StringConfig(String key, String defaultValue) {
        super(key, "fotogis", defaultValue);
    }
}
