/*
 * Checks what the chat settings screen lists for a peer. Through the API, bob stores two config
 * values for uid 1002: open_up = 1 and ucode "BOB7". His message then puts a row in alice's
 * conversation list. A tap on that row opens ChatActivity, whose chat_setting menu item starts
 * ChatPrefActivity. Each settings row is flattened to "title|subtitle|label" and the whole list is
 * compared in order.
 */
package fellow.gochat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import fellow.gochat.ui.activity.MainActivity;
import fellow.gochat.ui.chat.ChatActivity;
import fellow.gochat.ui.chat.ChatPrefActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Chat settings, from the chat that a tap in the conversation list opens. */
public class ChatSettingsTest extends AppTest {

    /**
     * Yields "" both when the row lacks the view and when the view is not VISIBLE; for the first
     * row this gives "bob|1002|" with no label.
     */
    static String shown(View row, int id) {
        TextView v = row.findViewById(id);
        return v == null || v.getVisibility() != View.VISIBLE ? "" : v.getText().toString();
    }

    @Test
    public void menuOpensThePeersSettings() throws Exception {
        signIn("alice", "alice123");
        String bob = tokenOf("bob", "bob123");
        // One map serves both calls: uid stays 1002 and only attr and value change. blockingGet
        // waits for each answer, so both settings are on the server before the chat opens.
        HashMap<String, Object> config = new HashMap<>();
        config.put("uid", 1002);
        config.put("attr", "open_up");
        config.put("value", 1);
        GoChat.i.api.upConfig(bob, config).blockingGet();
        config.put("attr", "ucode");
        config.put("value", "BOB7");
        GoChat.i.api.upConfig(bob, config).blockingGet();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = main.get().findViewById(R.id.recycler_view);
        connect();
        bobSays("hi alice", list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // startedBy supplies the intent MainActivity started from the tap, so the chat opens with
        // what the click asked for.
        chat = Robolectric.buildActivity(ChatActivity.class, startedBy(main.get())).setup();
        shadowOf(chat.get()).clickMenuItem(R.id.chat_setting);
        ChatPrefActivity pref = Robolectric.buildActivity(ChatPrefActivity.class, nextStarted()).setup().get();
        RecyclerView rv = pref.findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View r = row(rv, i);
            rows.add(shown(r, R.id.title) + "|" + shown(r, R.id.subtitle) + "|" + shown(r, R.id.label));
        }
        // open_up 1 appears as the second row's label and ucode "BOB7" as the fourth row's label.
        assertEquals(Arrays.asList("bob|1002|", "加入确认||无需确认", "搜索||可以搜索到", "优惠码||BOB7"), rows);
        main.pause().stop().destroy();
    }
}
