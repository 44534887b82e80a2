/*
 * Read access to a status bar's description, edited address and billing id.
 */
package com.app.fotogis.interfaces;

public interface StatusBarInteractions {
    String getDescription();
    String getEditedAddress();
    String getBillingId();
}
