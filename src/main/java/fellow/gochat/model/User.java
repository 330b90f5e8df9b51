/*
 * User record that serves as both a Room table row and a Gson-mapped server response, keyed by
 * uid. It builds outgoing text, voice and image Messages stamped with this user's name and icon.
 * Lookups try a memory map, then the local database, then the server, and the server answer is
 * written back to the map and the database. It also derives icon-size URLs, display labels, the
 * group bit for UDPMsg and a share link.
 */
package fellow.gochat.model;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

import fellow.gochat.GoChat;

import io.reactivex.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * equals and hashCode depend only on uid, so copies of the same user from the map, database and
 * server compare equal.
 */
@Entity
public class User extends Identity {

  public static final int UNDEFINE = 0;

  public static final int FRIEND = 1;

  @SerializedName("data_type")
  @ColumnInfo(name = "data_type")
  public String type;


  @Ignore
  public String members;

  @SerializedName("uid")
  @ColumnInfo(name = "uid")
  @PrimaryKey
  public long uid;

  @SerializedName("name")
  @ColumnInfo(name = "name")
  public String name;

  @SerializedName("icon_url")
  @ColumnInfo(name = "icon")
  public String icon;

  @SerializedName("open_up")
  @ColumnInfo(name = "open_up")
  public int openUp;

  @SerializedName("searchable")
  @ColumnInfo(name = "searchable")
  public int searchable;

  @SerializedName("ucode")
  @ColumnInfo(name = "ucode")
  public String ucode;

  @SerializedName("ts")
  @ColumnInfo(name = "ts")
  public long ts;

  @SerializedName("tax_rate")
  @ColumnInfo(name = "tax_rate")
  public String taxRate;

  @SerializedName("owner_id")
  @ColumnInfo(name = "owner_id")
  public long owner_id;

  /**
   * Has no SerializedName, so Gson maps it under its field name.
   */
  @ColumnInfo(name = "relation")
  public int relation; // 0 == undefined, 1 = friend

  @SerializedName("qr_expire_at")
  @ColumnInfo(name = "qr_expire_at")
  public int qrExpireAtSec;

  @SerializedName("qr_hash")
  @ColumnInfo(name = "qr_hash")
  public long qrHash = 0;


  /**
   * Passes to in both the first and third position and id + 1 (id 9 gives 10), with this user's
   * uid as the sender, then copies name and icon onto the message.
   */
  public Message typed(long to, String text, long id) {
    Message msg = Message.createText(to, uid, to, id + 1, text);
    msg.name = name;
    msg.icon = icon;
    return msg;
  }

  /**
   * Same pattern as typed, adding a cid and an attribute map for the audio factory.
   */
  public Message voice(long to, long cid, long id, HashMap<String, Object> attrs) {
    Message msg = Message.createAudio(to, uid, to, cid, id + 1, attrs);
    msg.name = name;
    msg.icon = icon;
    return msg;
  }

  public Message upImage(long to, long cid, long id, HashMap<String, Object> attrs) {
    Message msg = Message.createImg(to, uid, to, cid, id + 1, attrs);
    msg.name = name;
    msg.icon = icon;
    return msg;
  }

  /**
   * concat subscribes to each source only after the previous one finishes, and first cancels at
   * the first non-empty list, so later sources are skipped once one has the user. The remote
   * source emits either one user or an error, so a failed server call reaches the subscriber as an
   * error; the empty default applies only if every source yields an empty list.
   */
  public static Single<List<User>> fetchUserAndUpdateCache(long uid, HashMap<Long, User> cached) {
    return Single.concat(
        Single.create(em -> {
          ArrayList<User> us = new ArrayList<User>();
          if (cached.containsKey(uid)) {
            us.add(cached.get(uid));
          }
          em.onSuccess(us);
        }),
        GoChat.i.getDb().userDao().getOneAsList(uid),
        remoteFetchUser(uid, true, cached)
    ).filter(list -> list.size() > 0).first(new ArrayList<>());
  }

  /**
   * A non-200 status or a missing body throws IOException inside map, which RxJava delivers as an
   * error. On success the user goes into cached under the requested uid when a map is given, and
   * into the database when saveAfterFetch is true.
   */
  public static Single<List<User>> remoteFetchUser(long uid, boolean saveAfterFetch, HashMap<Long, User> cached) {
    HashMap<String, Long> params = new HashMap<>();
    params.put("uid", uid);
    return GoChat.i.api.queryUsers(GoChat.i.getCurrentUser().token, params)
        .map(res -> {
          if (res.header.status == 200 && res.body != null) {
            User u = res.body;
            if (cached != null)
              cached.put(uid, u);
            if (saveAfterFetch)
              GoChat.i.getDb().userDao().insert(u);
            List<User> lu = new ArrayList<>();
            lu.add(u);
            return (lu);
          } else {
            throw new IOException("xxxx");
          }
        });
  }


  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getIcon() {
    return icon;
  }

  @Override
  long getUid() {
    return uid;
  }

  @Override
  String getType() {
    return type;
  }

  @Override
  public String xs() {
    // Size variants are made by suffix, e.g. icon "avatars/7" gives "avatars/7_xs.jpg"; a null
    // icon stays null.
    return icon == null ? null : icon + "_xs.jpg";
  }

  @Override
  public String s() {
    return icon == null ? null : icon + "_s.jpg";
  }

  @Override
  public String n() {
    return icon == null ? null : icon + "_n.jpg";
  }

  /**
   * openUp 1 selects the first label, and any other value selects the second.
   */
  public String humanOpenup() {
    return openUp == 1 ? "无需确认" : "需要确认";
  }

  public String humanSearchable() {
    return searchable == 1 ? "可以搜索到" : "搜索不到";
  }

  /**
   * A null or empty ucode falls back to the fixed label.
   */
  public String humanUcode() {
    return (ucode == null || ucode.length() == 0) ? "没有优惠码" : String.format("%s", ucode);
  }

  /**
   * Returns the byte that UDPMsg ors into its content-type byte; type must be non-null.
   */
  public byte getGroupFlag() {
    return type.equals(Message.DT_GROUP) ? UDPMsg.CT_GROUP_MSG_MASK : 0x00;
  }

  @Override
  public int hashCode() {
    return Long.valueOf(uid).hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj != null && obj instanceof User) {
      User other = (User) obj;
      return other.uid == this.uid;
    } else {
      return false;
    }
  }

  /**
   * action becomes the path, and uid, qrHash and type become the query, e.g. action "join", uid 5
   * and qrHash 0 give "/join?i=5&h=0&dt=" followed by the type.
   */
  public String shareUrl(String action) {
    return String.format("%s/%s?i=%s&h=%s&dt=%s", "https://chat.server.example:443", action, uid, qrHash, type);
  }
}
