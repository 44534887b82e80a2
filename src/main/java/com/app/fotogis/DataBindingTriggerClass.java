/*
 * An empty public class with no fields or methods.
 */
package com.app.fotogis;

public class DataBindingTriggerClass {
}
