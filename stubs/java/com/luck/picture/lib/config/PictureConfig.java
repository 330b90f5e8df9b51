package com.luck.picture.lib.config;

/**
 * Part of the stand-in for the picture picker library (com.luck.picture.lib): the selection modes
 * given to PictureSelector.selectionMode.
 */
public final class PictureConfig {
    public static final int SINGLE = 1;
    public static final int MULTIPLE = 2;
}
