/*
 * Holds one data binding constant, _all, which is fixed at zero.
 */
package com.torvitix;

public class BR {
  public static final int _all = 0;
}
