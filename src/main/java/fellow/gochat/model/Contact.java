/*
 * Room entity for a stored contact, keyed by uid, with type, name and icon_url columns.
 */
package fellow.gochat.model;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

@Entity
public class Contact {
    @PrimaryKey
    public int uid;

    @ColumnInfo(name = "type")
    public String type;

    @ColumnInfo(name = "name")
    public String name;

    @ColumnInfo(name = "icon_url")
    public String iconUrl;

}
