/*
 * Carries a JSON object named wor and a showMore flag, both final, so each event keeps the values
 * it was built with.
 */
package com.app.fotogis.modules.bus.events;

import com.google.gson.JsonObject;

public class WORClickedEvent {
    private final JsonObject wor;
    private final boolean showMore;

    public WORClickedEvent(JsonObject wor, boolean showMore){
        this.wor = wor;
        this.showMore = showMore;
    }

    public JsonObject getWor() {
        return wor;
    }

    public boolean isShowMore() {
        return showMore;
    }
}
