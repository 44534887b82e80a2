/*
 * Long setting kept in the shared "fotogis" preference store under the given id.
 */
package com.app.fotogis.tools;

import com.inverce.mod.core.configuration.shared.SharedLongValue;

public class LongConfig extends SharedLongValue {

    public LongConfig(String id, Long defaultValue) {
        super(id, "fotogis", defaultValue);
    }

    @Override
    public Long get() {
        return super.get();
    }
}
