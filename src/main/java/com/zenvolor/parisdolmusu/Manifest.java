package com.zenvolor.parisdolmusu;

public final class Manifest {
  /**
   * Full permission name, prefixed with the application ID it must match.
   */
  public static final class permission {
    /**
     * Permission to receive remote notifications
     **/
    public static final String C2D_MESSAGE = "com.zenvolor.parisdolmusu.permission.C2D_MESSAGE";
  }
}
