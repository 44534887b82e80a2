// Stand-in for the Mapbox Maps SDK TileSet (com.mapbox.mapboxsdk.style.sources.TileSet).
package com.mapbox.mapboxsdk.style.sources;

/**
 * Holds only the TileJSON version and tile URLs.
 */
public class TileSet {
    private final String tilejson;
    private final String[] tiles;

    public TileSet(String tilejson, String... tiles) {
        this.tilejson = tilejson;
        this.tiles = tiles;
    }

    public String getTilejson() {
        return tilejson;
    }

    public String[] getTiles() {
        return tiles;
    }
}
