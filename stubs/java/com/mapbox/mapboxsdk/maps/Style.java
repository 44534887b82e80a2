// Stand-in for the Mapbox Maps SDK Style (com.mapbox.mapboxsdk.maps.Style): keeps the sources, layers and images
// added at run time by id, in order; the style URL itself is not fetched.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.TransitionOptions;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps sources, layers and images only in Java maps, in insertion order, and after adding or
 * removing a source or layer it runs the callback given at construction, which it also hands to
 * each added source.
 */
public class Style {
    private final String uri;
    private final Runnable onChange;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    /** Image names already reported missing for this style. */
    final Set<String> reportedMissingImages = new HashSet<>();
    private TransitionOptions transition;

    Style(String uri, Runnable onChange) {
        this.uri = uri;
        this.onChange = onChange;
    }

    public String getUri() {
        return uri;
    }

    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) {
            // A duplicate id throws IllegalStateException here, where the SDK throws
            // CannotAddSourceException.
            throw new IllegalStateException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
        source.setOnChange(onChange);
        onChange.run();
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) {
        return (T) sources.get(id);
    }

    public List<Source> getSources() {
        return new ArrayList<>(sources.values());
    }

    /** A source still used by a layer is not removed. */
    public boolean removeSource(String id) {
        for (Layer layer : layers.values()) {
            if (id.equals(layer.getSourceId())) {
                return false;
            }
        }
        Source removed = sources.remove(id);
        if (removed != null) {
            removed.setOnChange(null);
            onChange.run();
        }
        return removed != null;
    }

    public boolean removeSource(Source source) {
        return removeSource(source.getId());
    }

    public void addLayer(Layer layer) {
        if (layers.containsKey(layer.getId())) {
            // The SDK throws CannotAddLayerException here instead.
            throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        }
        layers.put(layer.getId(), layer);
        onChange.run();
    }

    public Layer getLayer(String id) {
        return layers.get(id);
    }

    public List<Layer> getLayers() {
        return new ArrayList<>(layers.values());
    }

    public boolean removeLayer(String id) {
        boolean removed = layers.remove(id) != null;
        if (removed) {
            onChange.run();
        }
        return removed;
    }

    public boolean removeLayer(Layer layer) {
        return removeLayer(layer.getId());
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public Bitmap getImage(String name) {
        return images.get(name);
    }

    public void setTransition(TransitionOptions transition) {
        this.transition = transition;
    }

    public TransitionOptions getTransition() {
        return transition;
    }

    public static class Builder {
        private String uri;

        public Builder fromUrl(String url) {
            this.uri = url;
            return this;
        }

        public String getUri() {
            return uri;
        }
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
