// Stand-in for the Mapbox Maps SDK MapView (com.mapbox.mapboxsdk.maps.MapView): a plain view without a renderer.
// A tap reaches the map-click listeners, a drag moves the camera and calls the move listeners (gestures from
// mapbox-android-gestures), and after each change the symbols' missing icon images are reported.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.android.gestures.AndroidGesturesManager;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.StandardGestureDetector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnStyleImageMissingListener> styleImageMissingListeners = new CopyOnWriteArrayList<>();
    private MapboxMap mapboxMap;
    private AndroidGesturesManager gesturesManager;
    private boolean renderScheduled;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mapboxMap = new MapboxMap(this);
        gesturesManager = new AndroidGesturesManager(context);
        gesturesManager.setStandardGestureListener(new StandardGestureDetector.SimpleStandardOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                mapboxMap.onTap(new PointF(e.getX(), e.getY()));
                return true;
            }
        });
        gesturesManager.setMoveGestureListener(new MoveGestureDetector.OnMoveGestureListener() {
            @Override
            public boolean onMoveBegin(MoveGestureDetector detector) {
                mapboxMap.onMoveBegin(detector);
                return true;
            }

            @Override
            public boolean onMove(MoveGestureDetector detector, float distanceX, float distanceY) {
                mapboxMap.onMove(detector, distanceX, distanceY);
                return true;
            }

            @Override
            public void onMoveEnd(MoveGestureDetector detector, float velocityX, float velocityY) {
                mapboxMap.onMoveEnd(detector);
            }
        });
    }

    /** The map is handed over on the main looper, as the real view does once its renderer is ready. */
    public void getMapAsync(OnMapReadyCallback callback) {
        mainHandler.post(() -> {
            if (!destroyed) {
                callback.onMapReady(mapboxMap);
            }
        });
    }

    public void addOnStyleImageMissingListener(OnStyleImageMissingListener listener) {
        styleImageMissingListeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        gesturesManager.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scheduleRender();
    }

    /** Coalesces changes into one pass on the main looper that reports missing icon images. */
    void scheduleRender() {
        if (renderScheduled || destroyed) return;
        renderScheduled = true;
        mainHandler.post(() -> {
            renderScheduled = false;
            if (destroyed) return;
            for (String id : mapboxMap.missingImages()) {
                for (OnStyleImageMissingListener listener : styleImageMissingListeners) {
                    listener.onStyleImageMissing(id);
                }
            }
        });
    }

    boolean isDestroyed() {
        return destroyed;
    }

    /**
     * This call and the other lifecycle calls except onDestroy do nothing in this stub, whereas
     * the Mapbox MapView uses them to drive the map's renderer and resources.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    /**
     * Nothing is written to the bundle here, whereas the Mapbox MapView saves the map's state,
     * such as its camera position, into it.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    public interface OnStyleImageMissingListener {
        void onStyleImageMissing(String id);
    }
}
