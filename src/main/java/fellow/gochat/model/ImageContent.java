/*
 * Image attachment of a message, used in two ways. When sending, the constructor stores
 * originPath, and genThumb (or genAvatar) compresses that file into normal, small and extra-small
 * JPEGs under the assets folder for cid. genThumb also records the name, size, EXIF rotation and
 * pixel size, then getMultiparts uploads the three files. When received, url, fn and the other
 * exposed fields come from JSON; getLocalPath names the small variant's file, prepare downloads
 * the small variant there, and ready() checks that the file exists. genThumb must run before
 * getMultiparts, which reads the paths it sets.
 */
package fellow.gochat.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fellow.gochat.GoChat;
import fellow.gochat.helper.Util;

import id.zelory.compressor.Compressor;

import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;

import timber.log.Timber;

public class ImageContent implements Message.Inner {
    /**
     * Content types passed to Message.getAssetsFolder and getAssetsFolderPath; -98 picks the
     * folder used by genThumb and getLocalPath, -99 the one used by genAvatar.
     */
    public static final int CT_INTERNAL_PIC__98 = -98;
    public static final int CT_AVATAR__99 = -99;

    public long cid;
    public String originPath;
    /**
     * Absolute paths of the three compressed files, set by genThumb or genAvatar; sPath is also
     * the download target cached by getLocalPath.
     */
    public String xsPath, sPath, nPath;
    private Observer<Integer> downloadMonitor;
    /**
     * Set by prepare before a download starts, so a repeated call returns without a second
     * request.
     */
    private Boolean downloading = false;

    /**
     * Rotation in degrees taken from the EXIF orientation by genThumb: 0, 90, 180 or 270.
     */
    @Expose
    @SerializedName("r")
    public int rotate;

    @Expose
    @SerializedName("url")
    public String url;

    @Expose
    public String fn;

    /**
     * Width and height of the small variant, not of the original, set by genThumb.
     */
    @Expose
    public int w;

    @Expose
    public int h;

    @Expose
    public long size;

    /**
     * Only cid and originPath come from here; the other fields are set by genThumb, genAvatar or
     * JSON.
     */
    public ImageContent(long ts, HashMap<String, Object> args) {
        this.cid = ts;
        originPath = (String) args.get("originPath");
    }

    @Override
    public void setCid(long cid) {
        this.cid = cid;
    }

    /**
     * File names of the variants; e.g. fn "p1.jpg" gives "p1.jpg_xs.jpg", "p1.jpg_s.jpg" and
     * "p1.jpg_n.jpg", the same suffixes the URL helpers add to url.
     */
    public String asXs() {
        return this.fn + "_xs.jpg";
    }

    public String asS() {
        return this.fn + "_s.jpg";
    }

    public String asN() {
        return this.fn + "_n.jpg";
    }

    public String xsUrl() {
        return Util.ensureUrl(this.url + "_xs.jpg");
    }

    public String sUrl() {
        return Util.ensureUrl(this.url + "_s.jpg");
    }

    public String nUrl() {
        return Util.ensureUrl(this.url + "_n.jpg");
    }

    @Override
    public String getLocalPath() {
        // Cached in sPath, so after genThumb this is the compressed small file itself; otherwise
        // it is the small variant's name in the picture folder for cid, with any directory part of
        // fn dropped.
        if (sPath == null) sPath = Message.getAssetsFolderPath(cid, CT_INTERNAL_PIC__98)
                + File.separator + new File(asS()).getName();
        return sPath;
    }

    @Override
    public boolean ready() {
        File file = new File(getLocalPath());
        return file.exists();
    }


    @Override
    public void prepare(final Observer<Integer> monitor) {
        if (downloading == null) {
            downloading = false;
        }
        synchronized (downloading) {
            if (!downloading) {
                downloading = true;
            } else {
                return;
            }
        }
        if (monitor != null) this.downloadMonitor = monitor;
        // Always fetches the small variant, the one that getLocalPath names and ready() checks.
        String downUrl = sUrl();
        GoChat.i.api.downAssets(downUrl)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    InputStream is = null;
                    OutputStream os = null;
                    String path_tmp = getLocalPath() + ".tmp";
                    File out = new File(path_tmp);
                    try {
                        byte[] b = new byte[4096];
                        long fileSize = response.contentLength();
                        long dlSize = 0;
                        is = response.byteStream();
                        os = new FileOutputStream(out);
                        while (true) {
                            int read = is.read(b);
                            if (read <= 0) {
                                break;
                            }
                            os.write(b, 0, read);
                            dlSize += read;
                            Timber.d("file download: " + dlSize + " of " + fileSize);
                        }
                        os.flush();
                        out.renameTo(new File(getLocalPath()));
                        if (downloadMonitor != null)
                            downloadMonitor.onComplete();
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (downloadMonitor != null)
                            downloadMonitor.onError(e);
                    } finally {
                        if (is != null) is.close();
                        if (os != null) os.close();
                    }
                }, err -> {
                    err.printStackTrace();
                    if (downloadMonitor != null)
                        downloadMonitor.onError(err);
                });

    }

    @Override
    public List<MultipartBody.Part> getMultiparts() {
        ArrayList<MultipartBody.Part> res = new ArrayList<>();
        // Part names xs, s and n carry the three sizes; the paths are null unless genThumb or
        // genAvatar has run.
        res.add(Message.prepareFilePart("xs", xsPath, "image/jpg"));
        res.add(Message.prepareFilePart("s", sPath, "image/jpg"));
        res.add(Message.prepareFilePart("n", nPath, "image/jpg"));
        return res;
    }

    public static File compress(Context ctx, int maxWidth, File origin, String folder, String targetFn) throws IOException {
        // maxWidth bounds both width and height; the output is a JPEG at quality 75, named
        // targetFn, in folder.
        return new Compressor(ctx).setMaxWidth(maxWidth).setMaxHeight(maxWidth).setQuality(75)
                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                .setDestinationDirectoryPath(folder)
                .compressToFile(origin, targetFn);
    }

    public void genThumb(Context ctx) {
        File picFolder = Message.getAssetsFolder(cid, CT_INTERNAL_PIC__98);

        File origin = new File(this.originPath);
        // fn is the original's lower-cased file name, e.g. "IMG_01.JPG" becomes "img_01.jpg", and
        // it is the base of all three variant names.
        this.fn = origin.getName().toLowerCase();
        this.size = origin.length();

        this.rotate = 0;
        // Only the three rotate orientations change rotate; normal, flipped or transposed values
        // and an unreadable file leave it at 0.
        try {
            ExifInterface exif = new ExifInterface(this.originPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Each size is made from the previous one (1280, then 480, then 64). A failure is
            // thrown on, so no message is built from unset paths.
            File n = compress(ctx, 1280, origin, picFolder.getAbsolutePath(), this.asN());
            this.nPath = n.getAbsolutePath();

            File s = compress(ctx, 480, n, picFolder.getAbsolutePath(), this.asS());
            this.sPath = s.getAbsolutePath();

            File xs = compress(ctx, 64, s, picFolder.getAbsolutePath(), this.asXs());
            this.xsPath = xs.getAbsolutePath();

            // Decodes only the header of the small file; inScaled false keeps the raw pixel size,
            // so w and h describe that variant, at most 480 on each side.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            opt.inScaled = false;
            BitmapFactory.decodeFile(this.sPath, opt);
            this.w = opt.outWidth;
            this.h = opt.outHeight;

        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    public void genAvatar(Context ctx) {
        // Same chain as genThumb at 256, 128 and 32 pixels in the avatar folder, but size, rotate,
        // w and h are not set. A failure is only logged, so paths from earlier steps stay set and
        // later ones keep their previous values.
        File picFolder = Message.getAssetsFolder(cid, CT_AVATAR__99);

        File origin = new File(this.originPath);
        this.fn = origin.getName().toLowerCase();

        try {
            File n = compress(ctx, 256, origin, picFolder.getAbsolutePath(), this.asN());
            this.nPath = n.getAbsolutePath();

            File s = compress(ctx, 128, n, picFolder.getAbsolutePath(), this.asS());
            this.sPath = s.getAbsolutePath();

            File xs = compress(ctx, 32, s, picFolder.getAbsolutePath(), this.asXs());
            this.xsPath = xs.getAbsolutePath();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
