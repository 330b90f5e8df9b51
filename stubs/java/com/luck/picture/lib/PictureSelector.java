package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the picture picker library's entry point (com.luck.picture.lib.PictureSelector).
 * It collects the options the app chains and hands the pick to PictureSelectorActivity, which
 * uses the system's picker, camera or a plain preview screen.
 */
public class PictureSelector {
    private final Activity activity;
    private final Fragment fragment;
    private final Intent intent;

    private PictureSelector(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        this.intent = new Intent(activity, PictureSelectorActivity.class);
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity, null);
    }

    public static PictureSelector create(Fragment fragment) {
        return new PictureSelector(fragment.getActivity(), fragment);
    }

    /** The picked files, as PictureSelectorActivity returned them; empty when there are none. */
    @SuppressWarnings("unchecked")
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> list = (List<LocalMedia>) data.getSerializableExtra(PictureSelectorActivity.EXTRA_RESULT);
        return list == null ? new ArrayList<>() : list;
    }

    public PictureSelector openGallery(int mimeType) {
        intent.putExtra(PictureSelectorActivity.EXTRA_MODE, PictureSelectorActivity.MODE_GALLERY);
        intent.putExtra(PictureSelectorActivity.EXTRA_MIME, mimeType);
        return this;
    }

    public PictureSelector openCamera(int mimeType) {
        intent.putExtra(PictureSelectorActivity.EXTRA_MODE, PictureSelectorActivity.MODE_CAMERA);
        intent.putExtra(PictureSelectorActivity.EXTRA_MIME, mimeType);
        return this;
    }

    public PictureSelector themeStyle(int styleId) {
        intent.putExtra(PictureSelectorActivity.EXTRA_THEME, styleId);
        return this;
    }

    public PictureSelector maxSelectNum(int max) {
        intent.putExtra(PictureSelectorActivity.EXTRA_MAX, max);
        return this;
    }

    /** PictureConfig.SINGLE picks one file, PictureConfig.MULTIPLE up to maxSelectNum. */
    public PictureSelector selectionMode(int mode) {
        intent.putExtra(PictureSelectorActivity.EXTRA_MULTIPLE, mode == PictureConfig.MULTIPLE);
        return this;
    }

    /** The system picker has its own preview; kept for the callers. */
    public PictureSelector previewImage(boolean enable) {
        return this;
    }

    /** The system picker offers what it offers; kept for the callers. */
    public PictureSelector isCamera(boolean enable) {
        return this;
    }

    /** The crop is not interactive; kept for the callers. */
    public PictureSelector scaleEnabled(boolean enable) {
        return this;
    }

    /** The crop keeps the proportions of cropWH; kept for the callers. */
    public PictureSelector withAspectRatio(int x, int y) {
        return this;
    }

    /** The folder a camera photo is written to. */
    public PictureSelector setOutputCameraPath(String path) {
        intent.putExtra(PictureSelectorActivity.EXTRA_CAMERA_PATH, path);
        return this;
    }

    public PictureSelector enableCrop(boolean enable) {
        intent.putExtra(PictureSelectorActivity.EXTRA_CROP, enable);
        return this;
    }

    /** Size of the centre crop, in pixels; used when enableCrop is set. */
    public PictureSelector cropWH(int width, int height) {
        intent.putExtra(PictureSelectorActivity.EXTRA_CROP_W, width);
        intent.putExtra(PictureSelectorActivity.EXTRA_CROP_H, height);
        return this;
    }

    /** Starts the pick; the result reaches the caller's onActivityResult with requestCode. */
    public void forResult(int requestCode) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /** Shows list.get(position) full screen. */
    public void openExternalPreview(int position, List<LocalMedia> list) {
        intent.putExtra(PictureSelectorActivity.EXTRA_MODE, PictureSelectorActivity.MODE_PREVIEW);
        intent.putExtra(PictureSelectorActivity.EXTRA_PREVIEW_PATH, list.get(position).getPath());
        activity.startActivity(intent);
    }
}
