/*
 * Callback through which the type buttons report a tapped type; BuildTypeBarFragment implements
 * it.
 */
package com.app.fotogis.interfaces;

import com.app.fotogis.model.Type;

public interface OnTypeClickListener {
    void onTypeClick(Type type);
}
