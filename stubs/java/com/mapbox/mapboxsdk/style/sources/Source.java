// Stand-in for the Mapbox Maps SDK Source (com.mapbox.mapboxsdk.style.sources.Source).
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {
    private final String id;
    private Runnable onChange;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Set by the style holding this source; run when the source's data changes. */
    public void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    protected void changed() {
        if (onChange != null) {
            onChange.run();
        }
    }
}
