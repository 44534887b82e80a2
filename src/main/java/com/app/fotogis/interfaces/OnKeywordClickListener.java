/*
 * Callback through which a view reports a tapped keyword.
 */
package com.app.fotogis.interfaces;

import com.app.fotogis.model.Keyword;

public interface OnKeywordClickListener {
    void onKeywordClick(Keyword keyword);
}
