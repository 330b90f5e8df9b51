package com.luck.picture.lib.config;

/**
 * Part of the stand-in for the picture picker library (com.luck.picture.lib): the kinds of media
 * PictureSelector.openGallery and openCamera take.
 */
public final class PictureMimeType {

    /** Images and videos. */
    public static int ofAll() {
        return 0;
    }

    /** Images only. */
    public static int ofImage() {
        return 1;
    }
}
