/*
 * Integer setting kept in the shared "fotogis" preference store under the given id.
 */
package com.app.fotogis.tools;

import com.inverce.mod.core.configuration.shared.SharedIntValue;

public class IntConfig extends SharedIntValue {

    public IntConfig(String id, Integer defaultValue) {
        super(id, "fotogis", defaultValue);
    }
}
