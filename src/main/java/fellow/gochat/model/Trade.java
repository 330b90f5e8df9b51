/*
 * Plain record of one trade entry; the amount is kept as a string, and icon maps from icon_url.
 */
package fellow.gochat.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Trade {

    @Expose public long ts;
    @Expose public long uid;

    @Expose @SerializedName("icon_url") public String icon;
    @Expose public String name;
    @Expose public String amount;

}
