/*
 * Implements ViewPager.OnPageChangeListener with three empty callbacks, so a subclass needs to
 * override only the ones it uses.
 */
package com.app.fotogis.adapters;

import androidx.viewpager.widget.ViewPager;

public class PageListenerAdapter implements ViewPager.OnPageChangeListener {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
