/*
 * Wraps one DynamicProtocolData reference in a final field, so the event cannot be pointed at
 * another protocol after creation.
 */
package com.app.fotogis.modules.bus.events;

import com.app.fotogis.model.DynamicProtocolData;

public class DynamicProtocolSynchronizationEvent {
    public final DynamicProtocolData dynamicProtocol;

    public DynamicProtocolSynchronizationEvent(DynamicProtocolData dynamicProtocol) {
        this.dynamicProtocol = dynamicProtocol;
    }
}
