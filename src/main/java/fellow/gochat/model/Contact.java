package fellow.gochat.model;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * Room table keyed by uid, with type, name and icon_url columns.
 */
@Entity
public class Contact {
    @PrimaryKey
    private int uid;

    @ColumnInfo(name = "type")
    private String type;

    @ColumnInfo(name = "name")
    private String name;

    @ColumnInfo(name = "icon_url")
    private String iconUrl;

}
