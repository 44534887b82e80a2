// Stand-in for the Mapbox Maps SDK TransitionOptions (com.mapbox.mapboxsdk.style.layers.TransitionOptions).
package com.mapbox.mapboxsdk.style.layers;

/**
 * Only stores the three values; nothing here applies them.
 */
public class TransitionOptions {
    private final long duration;
    private final long delay;
    private final boolean enablePlacementTransitions;

    public TransitionOptions(long duration, long delay, boolean enablePlacementTransitions) {
        this.duration = duration;
        this.delay = delay;
        this.enablePlacementTransitions = enablePlacementTransitions;
    }

    public long getDuration() {
        return duration;
    }

    public long getDelay() {
        return delay;
    }

    public boolean isEnablePlacementTransitions() {
        return enablePlacementTransitions;
    }
}
