/*
 * Carries either a build phase string or a selection flag, never both, since each constructor sets
 * only one field.
 */
package com.app.fotogis.modules.bus.events;

public class BuildPhaseSelectedEvent {
    String buildPhase;
    /**
     * Stays null when the event is built from a phase string, so getSelected can return null.
     */
    Boolean selected;

    public BuildPhaseSelectedEvent(String buildPhase) {
        this.buildPhase = buildPhase;
    }

    public BuildPhaseSelectedEvent(Boolean selected) {
        this.selected = selected;
    }

    public String getBuildPhase() {
        return buildPhase;
    }

    public Boolean getSelected() {
        return selected;
    }
}
