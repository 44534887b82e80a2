/*
 * Carries a logout flag; the no-argument constructor leaves it at the default false, which is the
 * same as passing false.
 */
package com.app.fotogis.modules.bus.events;

public class RateAppCounterEvent {
    private boolean isNormalLogout;

    public RateAppCounterEvent() {

    }

    public RateAppCounterEvent(boolean isNormalLogout) {
        this.isNormalLogout = isNormalLogout;
    }

    public boolean isNormalLogout() {
        return this.isNormalLogout;
    }
}
