/*
 * Holds a SupportedClientVersion that the constructor sets and the setter can replace later, so a
 * receiver may see a different value than the one the event was created with.
 */
package com.app.fotogis.modules.bus.events;

import com.app.fotogis.model.response.SupportedClientVersion;

public class SupportedClientVersionEvent {

    SupportedClientVersion supportedClientVersion;

    public SupportedClientVersionEvent(SupportedClientVersion supportedClientVersion){
        this.supportedClientVersion = supportedClientVersion;
    }
    public SupportedClientVersion getSupportedClientVersion() {
        return supportedClientVersion;
    }

    public void setSupportedClientVersion(SupportedClientVersion supportedClientVersion) {
        this.supportedClientVersion = supportedClientVersion;
    }
}
