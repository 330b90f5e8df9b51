/*
 * Row model for a grouped menu list, implementing IGroupMenu. A row starts from one of the
 * constructors; an as* method then sets its display type and the fields that type shows, and
 * returns this so calls chain, e.g. new MenuSeed("k").asTitleLabel("Name", "x").asFirst(). asFirst
 * and asLast mark the edges of the group named by groupTag. Rows built around a user keep that
 * user as data for getData().
 */
package fellow.gochat.model;

import fellow.gochat.helper.Util;
import fellow.gochat.ui.view.IGroupMenu;

public class MenuSeed implements IGroupMenu {

    /**
     * Values returned by getType; every as* method except asFirst and asLast sets one of them, and
     * TYPE_TITLE_ONLY is the default.
     */
    public static final int TYPE_TITLE_ONLY = 0;
    public static final int TYPE_TITLE_LABEL = 1;
    public static final int TYPE_TITLE_MENU = 12;
    public static final int TYPE_ICON_MENU = 13;
    public static final int TYPE_USER_MENU = 14;
    public static final int TYPE_TITLE_SWITCH = 15;
    public static final int TYPE_USER_SELECTOR = 16;
    public static final int TYPE_TRADE_INFO = 17;
    public static final int TYPE_MEMBER_INFO = 18;
    public static final int TYPE_TRADE_SUM = 19;
    public String id; //key
    public String title;
    public String subTitle;
    public String groupTag;

    public String label;

    /**
     * Two icon sources, a resource id here and a URL in icon; the constructors and as* methods
     * fill one or the other.
     */
    public int iconResourceId;

    public boolean realClick = false;

    public String icon;
    /**
     * Package-private flags set by asFirst and asLast in this class and read through isFirst and
     * isLast.
     */
    boolean first = false, last = false;

    private int type = TYPE_TITLE_ONLY;
    private Identity data;

    /**
     * Boolean value set by asTitleSwitch and reset to false by asUserSelector.
     */
    public boolean bValue;

    public interface Clickable {
        void onClick(String id, int pos);
    }

    public MenuSeed() {
        this.type = TYPE_TITLE_ONLY;
    }

    public MenuSeed(
            String id,
            String title,
            String subTitle,
            String groupTag,
            int iconResourceId) {

        this.id = id;
        this.title = title;
        this.subTitle = subTitle;
        this.groupTag = groupTag;
        this.iconResourceId = iconResourceId;
    }

    public boolean disabled; //is disabled ?

    public MenuSeed(
            String id,
            String title,
            String subTitle,
            String groupTag,
            String url) {

        this.id = id;
        this.title = title;
        this.subTitle = subTitle;
        this.groupTag = groupTag;
        this.icon = url;
    }

    /**
     * Keeps the user as data only; title, icon and type stay unset, so the row is TYPE_TITLE_ONLY
     * with no title.
     */
    public MenuSeed(User user) {
        this.data = user;
    }

    public MenuSeed(String id) {
        this.id = id;
    }

    public MenuSeed(String id, String title, String groupTag) {
        this.id = id;
        this.title = title;
        this.groupTag = groupTag;
    }

    public Identity getData() {
        return this.data;
    }

    @Override
    public boolean isFirst() {
        return this.first;
    }

    @Override
    public boolean isLast() {
        return this.last;
    }

    @Override
    public String getGroupTag() {
        return this.groupTag;
    }

    public MenuSeed asFirst() {
        this.first = true;
        return this;
    }

    public MenuSeed asLast() {
        this.last = true;
        return this;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Copies name and icon from the user; asBigUserMenu gives the same type but adds the uid as
     * subtitle.
     */
    public MenuSeed asIdentityMenu(User user) {
        this.title = user.name;
        this.icon = user.icon;
        this.type = TYPE_USER_MENU;
        this.data = user;
        return this;
    }

    public MenuSeed asMember(User user) {
        this.title = user.name;
        this.icon = user.icon;
        this.type = TYPE_MEMBER_INFO;
        this.data = user;
        return this;
    }

    /**
     * Member row without a user: an empty title, a resource icon and no data.
     */
    public MenuSeed asMember(int resId) {
        this.title = "";
        this.type = TYPE_MEMBER_INFO;
        this.iconResourceId = resId;
        return this;
    }

    public MenuSeed asTradeInfo(Trade td) {
        this.title = td.name;
        this.icon = td.icon;
        this.label = td.amount;
        // The subtitle is the trade timestamp formatted by Util.humanTime; the label is the amount
        // string.
        this.subTitle = Util.humanTime(td.ts);
        this.type = TYPE_TRADE_INFO;
        return this;
    }

    public MenuSeed asTradeSummary(TradeSummary.DailyData dd) {
        this.title = dd.day;
        // The label is the net amount with two decimals and the 元 sign, e.g. incoming 12.5 and
        // outgoing 2.25 give "10.25元"; the subtitle comes from dd.toSumString(null).
        this.label = String.format("%.2f元", dd.incomingAmount - dd.outgoingAmount);
        this.subTitle = dd.toSumString(null);
        this.type = TYPE_TRADE_SUM;
        return this;
    }

    public MenuSeed asUserSelector(User user) {
        this.title = user.name;
        this.icon = user.icon;
        this.type = TYPE_USER_SELECTOR;
        this.data = user;
        this.bValue = false;
        return this;
    }

    public MenuSeed asBigUserMenu(User user) {
        this.title = user.name;
        this.subTitle = String.valueOf(user.uid);
        this.icon = user.icon;
        this.type = TYPE_USER_MENU;
        this.data = user;
        return this;
    }

    public MenuSeed asTitleMenu(String title) {
        this.title = title;
        this.type = TYPE_TITLE_MENU;
        return this;
    }

    public MenuSeed asTitleSwitch(String title, boolean bValue) {
        this.title = title;
        this.bValue = bValue;
        this.type = TYPE_TITLE_SWITCH;
        return this;
    }

    public MenuSeed asTitleLabel(String title, String label) {
        this.title = title;
        this.label = label;
        this.type = TYPE_TITLE_LABEL;
        return this;
    }

    public MenuSeed asIconMenu(String title, int resId) {
        this.title = title;
        this.iconResourceId = resId;
        this.type = TYPE_ICON_MENU;
        return this;
    }
}
