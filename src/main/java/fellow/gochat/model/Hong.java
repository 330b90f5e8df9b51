/*
 * Message payload whose data lives entirely in its exposed fields, filled from the constructor or
 * from JSON, with trades listing related Trade records. It has no file asset, so ready() is always
 * true, there is no local path or multipart part, and prepare does nothing. cid is set to the
 * creation time in milliseconds, and setCid ignores its argument, so that timestamp stays.
 */
package fellow.gochat.model;

import com.google.gson.annotations.Expose;

import io.reactivex.Observer;

import java.io.Serializable;
import java.util.List;

import okhttp3.MultipartBody;

public class Hong implements Message.Inner, Serializable {
    public static final int FINISHED = -1;
    public static final String KIND_PIN = "pin"; //拼手气

    public String extra;

    public Hong(String title, String kind, String amount, int slice, long to_id) {
        this.title = title;
        this.kind = kind;
        this.amount = amount;
        this.slice_count = slice;
        this.to_id = to_id;
        this.cid = System.currentTimeMillis();
    }

    @Expose
    public int id;

    @Expose
    public int state;

    @Expose
    public String name;

    @Expose
    public String title;

    @Expose
    public String kind;

    @Expose
    public String amount;

    @Expose
    public int slice_count;

    @Expose
    public long to_id;

    @Expose
    public String request_no;

    @Expose
    public String order_no;

    @Expose
    public long cid;

    @Expose
    public long uid;

    @Expose
    public String rule;

    @Expose
    public List<Trade> trades;

    @Override
    public boolean ready() {
        return true;
    }

    @Override
    public String getLocalPath() {
        return null;
    }

    @Override
    public void prepare(Observer<Integer> cb) {

    }

    @Override
    public void setCid(long cid) {

    }

    @Override
    public List<MultipartBody.Part> getMultiparts() {
        return null;
    }
}
