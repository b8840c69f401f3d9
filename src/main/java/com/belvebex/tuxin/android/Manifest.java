package com.belvebex.tuxin.android;

public final class Manifest {

  public static final class permission {

    /**
     * The permission name is prefixed with the application ID, com.belvebex.tuxin.android.
     */
    public static final String MAPS_RECEIVE = "com.belvebex.tuxin.android.permission.MAPS_RECEIVE";
  }
}
