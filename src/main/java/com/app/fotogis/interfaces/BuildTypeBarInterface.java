/*
 * Lets callers show or hide the build type bar.
 */
package com.app.fotogis.interfaces;

public interface BuildTypeBarInterface {
    void show();
    void hide();
}
