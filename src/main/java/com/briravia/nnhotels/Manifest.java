/*
 * Declares two permission name strings, each prefixed with the app's package name.
 */
package com.briravia.nnhotels;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.briravia.nnhotels.permission.C2D_MESSAGE";
    public static final String RECEIVE_ADM_MESSAGE="com.briravia.nnhotels.permission.RECEIVE_ADM_MESSAGE";
  }
}
