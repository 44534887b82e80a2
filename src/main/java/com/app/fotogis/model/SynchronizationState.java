/*
 * Annotation holding three int codes for synchronization states, numbered one to three.
 */
package com.app.fotogis.model;

public @interface SynchronizationState {

    int NOT_SYNCHRONIZED = 1;
    int IN_PROGRESS = 2;
    int FINISHED_SUCCESSFULLY = 3;
}
