/*
 * Voice attachment of a message, filled either from an argument map when sending or from the JSON
 * fields url, len and fn when received. When sending, getMultiparts uploads the recorded file at
 * localPath. When received, getLocalPath derives a file under the voice assets folder for cid,
 * ready() checks that the file exists, and prepare() downloads it there. The downloading flag
 * stops a second download from starting while it is set. The monitor passed to prepare is told of
 * completion or failure.
 */
package fellow.gochat.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fellow.gochat.GoChat;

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

public class AudioContent implements Message.Inner {
    public long cid;
    public String localPath;
    private Observer<Integer> downloadMonitor;
    /**
     * Set by prepare before a download starts; a later prepare call sees true and returns at once.
     */
    private Boolean downloading = false;


    @SerializedName("url")
    @Expose
    public String url;

    @SerializedName("len")
    @Expose
    public long length;

    @Expose
    public String fn;

    /**
     * The map must hold a Long under "length"; a missing entry throws NullPointerException on
     * unboxing, while missing strings just leave their fields null.
     */
    public AudioContent(long ts, HashMap<String, Object> args) {
        this.cid = ts;
        localPath = (String) args.get("localPath");
        url = (String) args.get("url");
        length = (Long) args.get("length");
        fn = (String) args.get("fn");
        downloading = false;
    }

    @Override
    public void setCid(long cid) {
        this.cid = cid;
    }

    @Override
    public List<MultipartBody.Part> getMultiparts() {
        ArrayList<MultipartBody.Part> res = new ArrayList<>();
        // Reads the field directly, so this is the path given to the constructor or one cached by
        // getLocalPath.
        res.add(Message.prepareFilePart("file1", localPath, "audio/amr"));
        return res;
    }

    @Override
    public String getLocalPath() {
        // Built once and cached in localPath; only the last name component of fn is used, e.g. fn
        // "rec/v1.amr" gives "<voice folder>/v1.amr".
        if (localPath == null) localPath = Message.getAssetsFolderPath(cid, UDPMsg.CT_VOICE_03) + File.separator
                + (fn == null ? null : new File(fn).getName());
        return localPath;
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
        // A null monitor keeps any monitor stored earlier.
        if (monitor != null) this.downloadMonitor = monitor;
        String downUrl;
        // A leading slash marks a server-relative path, e.g. "/a/v1.amr" becomes GoChat.httpBase()
        // + "/a/v1.amr"; other URLs are used as given.
        if (url.startsWith("/")) {
            downUrl = GoChat.httpBase() + url;
        } else {
            downUrl = url;
        }
        GoChat.i.api.downAssets(downUrl)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    InputStream is = null;
                    OutputStream os = null;
                    // Written beside the path and renamed when complete, so ready() waits for all bytes.
                    File out = new File(getLocalPath() + ".tmp");
                    try {
                        byte[] b = new byte[4096];
                        long fileSize = response.contentLength();
                        long dlSize = 0;
                        is = response.byteStream();
                        os = new FileOutputStream(out);
                        while (true) {
                            int read = is.read(b);
                            // read returns -1 at end of stream, which ends the copy; progress goes
                            // only to the log, never to the monitor.
                            if (read <= 0) {
                                break;
                            }
                            os.write(b, 0, read);
                            dlSize += read;
                            Timber.d("file download: " + dlSize + " of " + fileSize);
                        }
                        os.flush();
                        out.renameTo(new File(getLocalPath()));
                        // Completion is signalled after the rename, so a listener that checks
                        // ready() finds the final file.
                        if (downloadMonitor != null) downloadMonitor.onComplete();
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (downloadMonitor != null) downloadMonitor.onError(e);
                    } finally {
                        if (is != null) is.close();
                        if (os != null) os.close();
                    }
                }, err -> {
                    err.printStackTrace();
                    if (downloadMonitor != null) downloadMonitor.onError(err);
                });

    }
}
