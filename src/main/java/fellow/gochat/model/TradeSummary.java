/*
 * Holds daily and monthly trade rows and turns them into formatted sent and received totals.
 * Amounts arrive as integers in hundredths and are divided by 100, so 1250 becomes 12.50 in the
 * default template. parseDaily groups rows per day, while monthlySummary folds the monthly rows
 * into one string.
 */
package fellow.gochat.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class TradeSummary {


    public List<Item> monthly;
    public List<Item> daily;

    public static final String TRADE_TYPE_CREATE_RED = "CREATE_RED";
    public static final String TRADE_TYPE_UNSEAL_RED = "UNSEAL_RED";
    public static final String TRADE_TYPE_REFUND_RED = "refund_RED";
    /**
     * The argument order is outgoing amount, outgoing count, incoming amount, incoming count; any
     * custom template must follow it.
     */
    public static final String DEF_TEMP = "发出￥%.2f元(%s个)，收取￥%.2f元(%s个)";

    public class Item {
        public String when;
        public String action;
        public int amount;
        public int num;
    }

    /**
     * Groups daily items by their when string, one DailyData per day. Items whose action is
     * neither CREATE_RED nor UNSEAL_RED, including refunds, are ignored. The result comes from a
     * HashMap, so the order of days is unspecified.
     */
    public Collection<DailyData> parseDaily() {
        HashMap<String, DailyData> res = new HashMap<>();
        for (Item item:daily) {
            DailyData dd = res.get(item.when);
            if(dd == null) {
                dd = new DailyData(item.when);
                res.put(item.when, dd);
            }

            if(item.action.equals(TRADE_TYPE_CREATE_RED)) {
                dd.outgoingAmount = item.amount / 100F;
                dd.outgoingNum = item.num;
            } else if(item.action.equals(TRADE_TYPE_UNSEAL_RED)) {
                dd.incomingAmount = item.amount / 100F;
                dd.incomingNum = item.num;
            }
        }
        return res.values();
    }

    public String monthlySummary(String template) {
        float outgoingAmount = 0;
        float incomingAmount = 0;
        int outgoingNum = 0;
        int incomingNum = 0;

        // A null template falls back to DEF_TEMP.
        if(template == null) template = DEF_TEMP;

        // A null or empty monthly list formats all four values as zero.
        if(monthly == null || monthly.size() == 0) {
            return String.format(template, outgoingAmount, outgoingNum, incomingAmount, incomingNum);
        }

        // Each matching item replaces the running value rather than adding to it, so the last item
        // per action wins.
        for (Item item:monthly) {
            if(item.action.equals(TRADE_TYPE_CREATE_RED)) {
                outgoingAmount = item.amount / 100F;
                outgoingNum = item.num;
            } else if(item.action.equals(TRADE_TYPE_UNSEAL_RED)) {
                incomingAmount = item.amount / 100F;
                incomingNum = item.num;
            }
        }

        return String.format(template, outgoingAmount, outgoingNum, incomingAmount, incomingNum);
    }

    public class DailyData {
        public String day;
        public float outgoingAmount = 0;
        public float incomingAmount = 0;
        public int outgoingNum = 0;
        public int incomingNum = 0;

        public DailyData(String day) {
            this.day = day;
        }

        /**
         * Uses the same argument order as monthlySummary, with DEF_TEMP when template is null.
         */
        public String toSumString(String template) {
            if(template == null) template = DEF_TEMP;
            return String.format(template, outgoingAmount, outgoingNum, incomingAmount, incomingNum);
        }
    }
}
