/*
 * Carries either a build type string or a selection flag, with each constructor setting only one
 * of them.
 */
package com.app.fotogis.modules.bus.events;

public class BuildTypeSelectedEvent {
    String buildType;
    /**
     * Defaults to false, so getSelected returns false rather than null when the event is built
     * from a type string.
     */
    Boolean selected = false;

    public BuildTypeSelectedEvent(Boolean selected) {
        this.selected = selected;
    }

    public BuildTypeSelectedEvent(String buildType) {
        this.buildType = buildType;
    }

    public String getBuildType() {
        return buildType;
    }

    public Boolean getSelected() {
        return selected;
    }
}
