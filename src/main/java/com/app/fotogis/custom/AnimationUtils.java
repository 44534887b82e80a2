/*
 * Static helpers that each play a slide animation from R.anim on a view and set its visibility in
 * the same call. The bottom-slide-down and top-slide-up variants hide the view with GONE, while
 * bottom-slide-up and top-slide-down show it with VISIBLE.
 */
package com.app.fotogis.custom;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

import com.app.fotogis.R;

public final class AnimationUtils {

    public static void bottomSlideDown(View view, Context context) {
        Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.bottom_slide_down);
        view.startAnimation(animation);
        // Visibility changes right after the animation starts, not when it ends, since no
        // animation listener is attached.
        view.setVisibility(View.GONE);
    }

    public static void bottomSlideUp(View view, Context context) {
        Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.bottom_slide_up);
        view.startAnimation(animation);
        view.setVisibility(View.VISIBLE);
    }

    public static void topSlideUp(View view, Context context) {
        Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.top_slide_up);
        view.startAnimation(animation);
        view.setVisibility(View.GONE);
    }

    public static void topSlideDown(View view, Context context) {
        Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.top_slide_down);
        view.startAnimation(animation);
        view.setVisibility(View.VISIBLE);
    }
}
