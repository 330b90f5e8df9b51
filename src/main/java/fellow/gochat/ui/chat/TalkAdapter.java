/*
 * Turns a list of chat messages into RecyclerView rows, choosing a holder kind for each row.
 * getItemViewType derives a code from each message, onCreateViewHolder maps that code to a left or
 * right bubble holder or a centered row, and onBindViewHolder fills the holder from the message at
 * the same position. The list is kept by reference, so changes the caller makes to it appear once
 * the adapter is notified. Bubble holders get the showName flag when they are created and the
 * click callback each time they are bound.
 */
package fellow.gochat.ui.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fellow.gochat.GoChat;
import fellow.gochat.R;
import fellow.gochat.model.Hong;
import fellow.gochat.model.Message;

import java.util.LinkedList;

public class TalkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int ITEM_LEFT = 0x0064;
    private final int ITEM_LEFT_TEXT = ITEM_LEFT + 1;
    private final int ITEM_LEFT_IMAGE = ITEM_LEFT + 2;
    private final int ITEM_LEFT_AUDIO = ITEM_LEFT + 3;
    private final int ITEM_LEFT_LOCATION = ITEM_LEFT + 4;

    private final int ITEM_RIGHT = 0x00C8;
    private final int ITEM_RIGHT_TEXT = ITEM_RIGHT + 1;
    private final int ITEM_RIGHT_IMAGE = ITEM_RIGHT + 2;
    private final int ITEM_RIGHT_AUDIO = ITEM_RIGHT + 3;
    private final int ITEM_RIGHT_LOCATION = ITEM_RIGHT + 4;

    Context ctx;
    /**
     * Shared with the caller, and positions index straight into it, so every row, indicator rows
     * included, needs a Message entry.
     */
    LinkedList<Message> list;
    /**
     * Read only when a holder is created, so changing it affects holders built later, not existing
     * ones.
     */
    public boolean showName;
    ChatActivity.ItemClicked clickCallback;

    public TalkAdapter(LinkedList<Message> data, boolean showName, ChatActivity.ItemClicked clickCallback) {
        this.list = data;
        this.showName = showName;
        this.clickCallback = clickCallback;
    }

    // viewType: 低 7 位为消息内容类型，0x80 表示自己发送（右侧）；负数为指示条目
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The codes match getItemViewType: ctype 1, 2, 3, 10 and 11 give text, image, audio,
        // packet and packet-notice rows on the left, those plus 128 (129, 130, 131, 138, 139) give
        // the right-side rows, and -2 and -1 give time and loading rows.
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 129: {
                holder = new TalkTextViewHolder(parent.getContext(), parent, TalkBaseViewHolder.Position.right, showName);
                break;
            }
            case 130: {
                holder = new TalkImageViewHolder(parent.getContext(), parent, TalkBaseViewHolder.Position.right, showName);
                break;
            }
            case 131: {
                holder = new TalkAudioViewHolder(parent.getContext(), parent, TalkBaseViewHolder.Position.right, showName);
                break;
            }
            case 138: {
                holder = new TalkHongViewHolder(parent.getContext(), parent, TalkBaseViewHolder.Position.right, showName);
                break;
            }
            // Packet notices are centered, so the sender's side does not matter and both notice
            // codes build the same holder.
            case 139: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.talk_item_center, parent, false);
                holder = new HongNotifyViewHolder(view);
                break;
            }
            case -2: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.talk_item_center, parent, false);
                holder = new TimeViewHolder(view);
                break;
            }
            case -1: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.talk_item_center, parent, false);
                holder = new LoadingViewHolder(view);
                break;
            }
            case 1: {
                holder = new TalkTextViewHolder(parent.getContext(), parent, TalkBaseViewHolder.Position.left, showName);
                break;
            }
            case 2: {
                holder = new TalkImageViewHolder(parent.getContext(), parent, TalkBaseViewHolder.Position.left, showName);
                break;
            }
            case 3: {
                holder = new TalkAudioViewHolder(parent.getContext(), parent, TalkBaseViewHolder.Position.left, showName);
                break;
            }
            case 10: {
                holder = new TalkHongViewHolder(parent.getContext(), parent, TalkBaseViewHolder.Position.left, showName);
                break;
            }
            case 11: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.talk_item_center, parent, false);
                holder = new HongNotifyViewHolder(view);
                break;
            }
            // Any other code, such as an unknown content type, falls back to a right-side text
            // bubble.
            default:
                holder = new TalkTextViewHolder(parent.getContext(), parent, TalkBaseViewHolder.Position.right, showName);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder aHolder, int position) {

        // Fetched for every row kind, so the list must hold an element at each position, even for
        // loading rows.
        Message mesg = list.get(position);

        // Dispatch goes by holder class, not view type. A loading row has nothing to bind.
        if (aHolder instanceof TimeViewHolder) {
            ((TimeViewHolder) aHolder).tvTime.setText(mesg.body);
        } else if (aHolder instanceof HongNotifyViewHolder) {
            // With no inner content, the notice text is left empty.
            ((HongNotifyViewHolder) aHolder).tvTime.setText("");
            Message.Inner ci = mesg.getInner();
            if (ci != null) {
                // The cast assumes that notice rows always carry packet content.
                Hong h = (Hong) ci;
                String aName = mesg.name;
                // Worked case: if the current user (uid 5) opened a packet owned by uid 7, aName
                // becomes 你 and bName stays the packet's name; if uid 7 opened its own packet, the
                // check below turns bName into 自己.
                if (mesg.fromId == GoChat.i.getCurrentUser().uid) {
                    aName = "你";
                }
                String bName = h.name;
                if (h.uid == GoChat.i.getCurrentUser().uid) {
                    bName = "你";
                }
                // Checked last, so it wins over 你 when the sender and the packet owner are the
                // same user.
                if (mesg.fromId == h.uid) {
                    bName = "自己";
                }
                String content = String.format("%s领取了%s的红包%s", aName, bName, h.id);
                ((HongNotifyViewHolder) aHolder).tvTime.setText(content);
            }
        } else if (aHolder instanceof TalkBaseViewHolder) {
            TalkBaseViewHolder holder = (TalkBaseViewHolder) aHolder;
            // Bubble holders bind through the base method and then their subclass override.
            holder.bindData(mesg, clickCallback);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Message msg = list.get(position);
        // Indicator rows carry a nonzero indicatorType, which is returned as is; ordinary messages
        // have 0 and get a computed code.
        int tt = msg.indicatorType;
        if (tt == 0) {
            // Example: ctype 3 sent by the current user gives (3 & 0x7F) | 0x80 = 131, an audio
            // bubble on the right; the same message from someone else gives 3.
            tt = (msg.ctype & 0x007F) | sendByMeFlag(msg);
        }
        return tt;
    }

    public int sendByMeFlag(Message msg) {
        // Compares the sender id with the signed-in user's uid, so a current user must be set
        // before rows are typed.
        return msg.fromId == GoChat.i.getCurrentUser().uid ? 0x0080 : 0;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Centered row for packet notices; only this holder makes the extra image in the shared center
     * layout visible.
     */
    public class HongNotifyViewHolder extends RecyclerView.ViewHolder {
        TextView tvTime;
        ImageView center_img;

        public HongNotifyViewHolder(View itemView) {
            super(itemView);
            this.tvTime = itemView.findViewById(R.id.indicator);
            this.center_img = itemView.findViewById(R.id.center_img);
            this.center_img.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Centered row that shows the message body as a time label.
     */
    public class TimeViewHolder extends RecyclerView.ViewHolder {
        TextView tvTime;

        public TimeViewHolder(View itemView) {
            super(itemView);
            this.tvTime = itemView
                    .findViewById(R.id.indicator);
        }

    }


    /**
     * Uses the centered layout but has nothing to bind.
     */
    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }
}
