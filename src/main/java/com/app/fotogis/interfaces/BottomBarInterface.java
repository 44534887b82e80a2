/*
 * Lets callers show and hide a bottom bar and select items by index.
 */
package com.app.fotogis.interfaces;

public interface BottomBarInterface {
    void show();
    void hide();
    void select(int index);
    int getSelected();
}
