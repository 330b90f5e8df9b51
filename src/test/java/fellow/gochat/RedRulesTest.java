/*
 * Types amounts and counts into RedActivity's fields and reads back the send button state, the
 * popup message and the money preview, checking each validation rule and input limit. The type
 * helper folds the three into one string such as "on - ￥0.01", and check drops the preview when
 * only the message matters. A last test parses TradeSummary JSON with Gson and checks the monthly
 * totals and per-day totals.
 */
package fellow.gochat;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import fellow.gochat.model.TradeSummary;
import fellow.gochat.model.User;
import fellow.gochat.ui.activity.RedActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** RedActivity's amount and count checks, and TradeSummary. */
public class RedRulesTest extends AppTest {
    /**
     * openRedScreen rebuilds the screen before each test, so every test starts from the screen's
     * defaults.
     */
    RedActivity red;
    EditText amount, count;

    @Before
    public void openRedScreen() {
        User bob = new User();
        bob.uid = 1002;
        bob.name = "bob";
        // The screen is opened for bob, uid 1002, passed as the intent's "user" extra.
        red = Robolectric.buildActivity(RedActivity.class, new Intent().putExtra("user", bob)).setup().get();
        amount = red.findViewById(R.id.et_money_amount);
        count = red.findViewById(R.id.et_money_count);
    }

    /** Types into the field; answers the button state, the popup message (or "-") and the preview. */
    private String type(EditText field, String text) {
        field.setText(text);
        View pop = red.findViewById(R.id.pop_layout);
        // The popup text is reported only while pop_layout is visible; a hidden popup reads as
        // "-".
        return (red.findViewById(R.id.btn_group_put_money).isEnabled() ? "on " : "off ")
                + (pop.getVisibility() == View.VISIBLE ? text(R.id.tv_popup_msg) : "-") + " " + text(R.id.tv_money);
    }

    /** The same, without the preview. */
    private String check(EditText field, String text) {
        // The pattern strips the last space and the ￥ preview to the end of the string, so "off
        // msg ￥0.00" becomes "off msg".
        return type(field, text).replaceFirst(" ￥\\S*$", "");
    }

    private String text(int id) {
        return ((TextView) red.findViewById(id)).getText().toString();
    }

    @Test
    public void amountChecks() {
        assertEquals("on - ￥0.01", type(amount, "0.01")); // the screen's default, one slice
        // An empty field or a bare 0 turns the button off without a message, while 0.00, a leading
        // dot or a leading zero show the wrong-amount message.
        assertEquals("off - ￥0.00", type(amount, ""));
        assertEquals("off - ￥0.00", type(amount, "0"));
        assertEquals("off 请输入正确的金额 ￥0.00", type(amount, "0.00"));
        assertEquals("off 请输入正确的金额 ￥0.00", type(amount, ".5"));
        assertEquals("off 请输入正确的金额 ￥0.00", type(amount, "05"));
        assertEquals("on - ￥1000.00", type(amount, "1000"));
        // 1000 is allowed for one slice; 1000.01 is over the per-slice limit.
        assertEquals("off 单个红包金额不可超过1000元 ￥1000.01", type(amount, "1000.01"));
        assertEquals("on - ￥1.23", type(amount, "1.239"));
        assertEquals("1.23", amount.getText().toString()); // two decimals at most
        type(amount, "1234567890");
        assertEquals("123456789", amount.getText().toString()); // nine integer digits at most
        // With count 6, an amount of 0.05 gives under 0.01 per slice (0.05 / 6 ≈ 0.0083) and is
        // refused, while 0.06 gives exactly 0.01 each.
        type(count, "6");
        assertEquals("off 单个红包金额不可低于0.01元", check(amount, "0.05"));
        assertEquals("on - ￥0.06", type(amount, "0.06"));
        // Leaving the field with a zero amount flags it.
        amount.requestFocus();
        // The popup is read only after focus has moved on to the greetings field.
        type(amount, "0.0");
        red.findViewById(R.id.et_greetings).requestFocus();
        assertEquals("请输入正确的金额", text(R.id.tv_popup_msg));
    }

    @Test
    public void countChecksAndTheirHoldOnTheAmount() {
        type(amount, "10");
        // An empty or zero count asks for a count, a leading zero is an invalid count, and more
        // than 100 is refused; 100 itself passes.
        assertEquals("off 请填写红包个数", check(count, ""));
        assertEquals("off 请填写红包个数", check(count, "0"));
        assertEquals("off 请输入正确的红包个数", check(count, "01"));
        assertEquals("off 一次最多可发100个红包", check(count, "101"));
        assertEquals("on - ￥10.00", type(count, "100"));
        // A count change re-checks the amount per slice, both ways.
        type(count, "1");
        // With one slice, 1500 is over 1000 per slice; raising the count to 2 gives 750 each and
        // turns the button on without retyping the amount.
        assertEquals("off 单个红包金额不可超过1000元 ￥1500.00", type(amount, "1500"));
        assertEquals("on - ￥1500.00", type(count, "2"));
        type(amount, "0.5");
        // 0.5 over 51 slices is below 0.01 each (about 0.0098), so the count change flags the
        // amount.
        assertEquals("off 单个红包金额不可低于0.01元", check(count, "51"));
        type(amount, "");
        // With no amount, a valid count still leaves the button off and shows no message.
        assertEquals("off - ￥0.00", type(count, "3"));
        // Normal packets: the amount is per slice and the preview shows the total.
        red.findViewById(R.id.tv_change_type).performClick();
        assertEquals("当前为普通红包，", text(R.id.tv_type_info));
        type(count, "4");
        assertEquals("on - ￥40.00", type(amount, "10"));
        assertEquals("off 单个红包金额不可超过1000元 ￥4000.04", type(amount, "1000.01"));
        // Lowering the count to 2 recomputes the preview as 2000.02 while the per-slice error
        // stays.
        assertEquals("off 单个红包金额不可超过1000元 ￥2000.02", type(count, "2"));
    }

    @Test
    public void tradeSummaryParsesDaysAndMonth() {
        Gson gson = new Gson();
        // No monthly list and an empty monthly list both give zero totals; monthlySummary is
        // passed null here.
        TradeSummary none = gson.fromJson("{\"daily\":[]}", TradeSummary.class);
        assertEquals("发出￥0.00元(0个)，收取￥0.00元(0个)", none.monthlySummary(null));
        assertEquals(0, none.parseDaily().size());
        none.monthly = new ArrayList<>();
        assertEquals("发出￥0.00元(0个)，收取￥0.00元(0个)", none.monthlySummary(null));

        // Amounts are in cents, so 1250 shows as ￥12.50 and 5 as ￥0.05; the expected monthly line
        // leaves out the refund_RED item's 700.
        TradeSummary s = gson.fromJson("{\"monthly\":["
                + "{\"when\":\"2024-05\",\"action\":\"CREATE_RED\",\"amount\":1250,\"num\":3},"
                + "{\"when\":\"2024-05\",\"action\":\"UNSEAL_RED\",\"amount\":5,\"num\":1},"
                + "{\"when\":\"2024-05\",\"action\":\"refund_RED\",\"amount\":700,\"num\":1}],"
                + "\"daily\":["
                + "{\"when\":\"2024-05-01\",\"action\":\"CREATE_RED\",\"amount\":250,\"num\":1},"
                + "{\"when\":\"2024-05-02\",\"action\":\"UNSEAL_RED\",\"amount\":5,\"num\":1},"
                + "{\"when\":\"2024-05-01\",\"action\":\"UNSEAL_RED\",\"amount\":99,\"num\":2},"
                + "{\"when\":\"2024-05-01\",\"action\":\"CREATE_RED\",\"amount\":1000,\"num\":2}]}",
                TradeSummary.class);
        assertEquals("发出￥12.50元(3个)，收取￥0.05元(1个)", s.monthlySummary(null));
        List<String> days = new ArrayList<>();
        // Sorting with null uses natural String order, so the check does not depend on the order
        // parseDaily returns.
        for (TradeSummary.DailyData d : s.parseDaily()) days.add(d.day + " " + d.toSumString(null));
        // On the first day the later CREATE_RED item (1000 cents, 2) replaces the earlier 250,
        // giving ￥10.00 (2); the second day has no sending and shows zero for it.
        days.sort(null);
        // A later item of the same day and action replaces the earlier one (the server sends one).
        assertEquals(Arrays.asList("2024-05-01 发出￥10.00元(2个)，收取￥0.99元(2个)",
                "2024-05-02 发出￥0.00元(0个)，收取￥0.05元(1个)"), days);
    }
}
