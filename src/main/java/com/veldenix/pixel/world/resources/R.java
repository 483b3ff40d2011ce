package com.veldenix.pixel.world.resources;

/**
 * Provides application resources to Android framework.
 */
public final class R {

  private R() {}

  /**
   * Drawable resources.
   */
  public static final class drawable {

    public static final int splash = 0x7f050026;

    private drawable() {}
  }
}
