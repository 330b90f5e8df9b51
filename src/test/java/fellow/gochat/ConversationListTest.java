/*
 * Checks that alice's conversation list is empty after connecting. Once bobSays delivers a
 * message, the list has a row titled "bob" whose label is the message text. Tapping that row
 * starts ChatActivity with a serialized User extra for uid 1002.
 */
package fellow.gochat;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import fellow.gochat.model.User;
import fellow.gochat.ui.activity.MainActivity;
import fellow.gochat.ui.chat.ChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/** The conversation list fills when a message arrives and opens the chat on a tap. */
public class ConversationListTest extends AppTest {

    @Test
    public void arrivingMessageListsSessionAndTapOpensChat() throws Exception {
        signIn("alice", "alice123");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = main.get().findViewById(R.id.recycler_view);
        connect();
        assertEquals(0, list.getAdapter().getItemCount());
        bobSays("hello alice", list);

        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("bob", ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
        assertEquals("hello alice", ((TextView) row.itemView.findViewById(R.id.label)).getText().toString());
        row.itemView.performClick();
        // startedBy returns the intent MainActivity launched from the click, read back by class
        // name and by its "user" extra.
        Intent chat = startedBy(main.get());
        assertEquals(ChatActivity.class.getName(), name(chat));
        assertEquals(1002, ((User) chat.getSerializableExtra("user")).uid);
        main.pause().stop().destroy();
    }
}
