/*
 * Wraps one Tag in a final field, which getTag reads back.
 */
package com.app.fotogis.modules.bus.events;

import com.app.fotogis.model.Tag;

public class TagClickedEvent {

    private final Tag tag;

    public TagClickedEvent(Tag tag){
        this.tag = tag;
    }

    public Tag getTag() {
        return tag;
    }
}
