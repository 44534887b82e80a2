/*
 * Declares a DBFlow TypeConverter pairing a stored String value with a List of Strings on the
 * model side.
 */
package com.app.fotogis.model;

import com.raizlabs.android.dbflow.converter.TypeConverter;

import java.util.List;

class StringListConverter extends TypeConverter<String, List<String>> {

    @Override
    public String getDBValue(List<String> model) {
        return null;
    }

    @Override
    public List<String> getModelValue(String data) {
        return null;
    }
}
