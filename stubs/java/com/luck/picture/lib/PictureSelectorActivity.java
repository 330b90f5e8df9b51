/*
 * Unlike the picker library's own screen, which shows an in-app album grid and hands cropping to
 * an interactive crop screen, this one delegates to the system's ACTION_GET_CONTENT picker or
 * camera and crops without asking, so album browsing and crop gestures never run here.
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the picture picker library (com.luck.picture.lib): the screen behind
 * PictureSelector. For a pick it starts the system's picker or camera, turns what comes back into
 * files (content URIs are copied into the cache, file paths kept as they are), crops them to
 * cropWH when asked, and returns the LocalMedia list to the caller. For a preview it shows the
 * picture full screen; a tap closes it.
 */
public class PictureSelectorActivity extends Activity {
    static final String EXTRA_MODE = "picture.mode";
    static final String EXTRA_MIME = "picture.mime";
    static final String EXTRA_THEME = "picture.theme";
    static final String EXTRA_MAX = "picture.max";
    static final String EXTRA_MULTIPLE = "picture.multiple";
    static final String EXTRA_CAMERA_PATH = "picture.camera_path";
    static final String EXTRA_CROP = "picture.crop";
    static final String EXTRA_CROP_W = "picture.crop_w";
    static final String EXTRA_CROP_H = "picture.crop_h";
    static final String EXTRA_PREVIEW_PATH = "picture.preview_path";
    static final String EXTRA_RESULT = "picture.result";
    static final int MODE_GALLERY = 0;
    static final int MODE_CAMERA = 1;
    static final int MODE_PREVIEW = 2;

    private File captureFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);
        int mode = getIntent().getIntExtra(EXTRA_MODE, MODE_GALLERY);
        if (mode == MODE_PREVIEW) {
            ImageView view = new ImageView(this);
            view.setBackgroundColor(Color.BLACK);
            view.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra(EXTRA_PREVIEW_PATH)));
            view.setOnClickListener(v -> finish());
            setContentView(view);
            return;
        }
        if (savedInstanceState != null) {
            String capture = savedInstanceState.getString("capture");
            if (capture != null) captureFile = new File(capture);
            return;
        }
        Intent pick;
        if (mode == MODE_CAMERA) {
            captureFile = new File(workDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
            pick = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            pick.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this, getPackageName() + ".picture.provider", captureFile));
            pick.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            if (getIntent().getIntExtra(EXTRA_MIME, PictureMimeType.ofImage()) == PictureMimeType.ofAll()) {
                pick.setType("*/*");
                pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            } else {
                pick.setType("image/*");
            }
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount() > 1);
        }
        startActivityForResult(pick, 1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (captureFile != null) outState.putString("capture", captureFile.getAbsolutePath());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ArrayList<LocalMedia> result = new ArrayList<>();
        if (captureFile != null) {
            // The photo moves into the folder given by setOutputCameraPath, if any.
            File photo = captureFile;
            String folder = getIntent().getStringExtra(EXTRA_CAMERA_PATH);
            if (folder != null && captureFile.renameTo(new File(folder, captureFile.getName()))) {
                photo = new File(folder, captureFile.getName());
            }
            result.add(media(photo.getAbsolutePath()));
        } else if (data != null) {
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            for (int i = 0; i < uris.size() && i < maxCount(); i++) {
                try {
                    result.add(media(localPath(uris.get(i), i)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent out = new Intent();
        out.putExtra(EXTRA_RESULT, result);
        setResult(RESULT_OK, out);
        finish();
    }

    private int maxCount() {
        return getIntent().getBooleanExtra(EXTRA_MULTIPLE, false) ? getIntent().getIntExtra(EXTRA_MAX, 9) : 1;
    }

    private File workDir() {
        File dir = new File(getCacheDir(), "picture");
        dir.mkdirs();
        return dir;
    }

    /** A file URI is used where it is; any other is copied into the cache. */
    private String localPath(Uri uri, int index) throws IOException {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        File out = new File(workDir(), "IMG_" + System.currentTimeMillis() + "_" + index + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
        }
        return out.getAbsolutePath();
    }

    private LocalMedia media(String path) {
        LocalMedia media = new LocalMedia(path, 0, getIntent().getIntExtra(EXTRA_MIME, PictureMimeType.ofImage()), "image/jpeg");
        if (getIntent().getBooleanExtra(EXTRA_CROP, false)) crop(media);
        return media;
    }

    /** Centre crop to the proportions of cropWH, scaled to that size, written as a JPEG. */
    private void crop(LocalMedia media) {
        Bitmap src = BitmapFactory.decodeFile(media.getPath());
        if (src == null) return;
        int sw = src.getWidth(), sh = src.getHeight();
        int w = getIntent().getIntExtra(EXTRA_CROP_W, 0), h = getIntent().getIntExtra(EXTRA_CROP_H, 0);
        if (w <= 0 || h <= 0) w = h = Math.min(sw, sh);
        int cw = sw, ch = sh;
        if ((long) sw * h > (long) sh * w) cw = sh * w / h; else ch = sw * h / w;
        Bitmap cut = Bitmap.createScaledBitmap(Bitmap.createBitmap(src, (sw - cw) / 2, (sh - ch) / 2, cw, ch), w, h, true);
        File out = new File(workDir(), "CUT_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            cut.compress(Bitmap.CompressFormat.JPEG, 90, os);
            media.setCut(true);
            media.setCutPath(out.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
