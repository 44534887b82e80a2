/*
 * Holds a set of selected id strings, where each handleSelection call toggles one id in or out.
 */
package com.app.fotogis.tools;

import java.util.HashSet;

public class SelectionManager extends HashSet<String> {
    public void handleSelection(String uuid) {
        if (!contains(uuid)) {
            add(uuid);
        } else {
            remove(uuid);
        }
    }
}
