/*
 * Wraps a keyword list from JSON and never hands callers a null list.
 */
package com.app.fotogis.model.response;

import com.app.fotogis.model.Keyword;

import java.util.ArrayList;
import java.util.List;

public class KeywordsResponse {
    public KeywordsResponse() { }
    List<Keyword> keywords;

    public List<Keyword> getKeywordsList(){
        // The empty fallback is not stored, so items added to it are lost.
        return this.keywords == null ? new ArrayList<>() : this.keywords;
    }
}
