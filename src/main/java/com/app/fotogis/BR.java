/*
 * Binding property ids; InnerBrLookup in DataBinderMapperImpl maps them back to these names.
 */
package com.app.fotogis;

public class BR {
  public static final int _all = 0;

  public static final int state = 1;
}
