/*
 * Shows a red-packet message as a card with a title, a subtitle and an image that switches to an
 * opened look once the message state is finished. Tapping the card passes the message to the click
 * callback given at bind time.
 */
package fellow.gochat.ui.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fellow.gochat.R;
import fellow.gochat.model.Hong;
import fellow.gochat.model.Message;

import timber.log.Timber;

public class TalkHongViewHolder extends TalkBaseViewHolder {
    public TextView title;
    public TextView subTitle;
    public View frame;
    public ImageView hongImage;

    public TalkHongViewHolder(Context context, ViewGroup root, Position position, boolean showName) {
        super(context, root, position, showName);
    }

    @Override
    protected void initView() {
        super.initView();

        if (position == Position.left) {
            // Both sides inflate the same inner layout; left cards get their own background below.
            wrapper.addView(View.inflate(getContext(), R.layout.talk_inner_hong_right, null));
        } else {
            wrapper.addView(View.inflate(getContext(), R.layout.talk_inner_hong_right, null));
        }

        frame = itemView.findViewById(R.id.frame);
        if (position == Position.left) {
            frame.setBackgroundResource(R.drawable.red_bg_left);
        }
        title = itemView.findViewById(R.id.title);
        subTitle = itemView.findViewById(R.id.sub_title);
        hongImage = itemView.findViewById(R.id.hong);
    }

    @Override
    public void bindData(Message mesg, ChatActivity.ItemClicked clickCallback) {
        super.bindData(mesg, clickCallback);
        try {
            // A packet that is not ready, or whose check throws, shows an error title and skips
            // the rest of binding.
            if (!mesg.getInner().ready()) {
                title.setText("红包信息加载失败...");
                return;
            }
        } catch (Exception e) {
            title.setText("红包信息加载失败...");
            e.printStackTrace();
            return;
        }

        Hong hong = (Hong) mesg.getInner();

        // 状态为 0 时显示已打开的样式
        if (mesg.state == Message.STATE_FINISH) {
            Timber.d("GOING DOWN here!!!!!!!!!!!!!!!!!!!!!");
            Timber.d(mesg.toDebugString());
            // The opened background follows the side, just as the unopened one does in initView
            // and in the else branch.
            if(position == Position.left) {
                frame.setBackgroundResource(R.drawable.red_opened_bg_left);
            } else {
                frame.setBackgroundResource(R.drawable.red_opened_bg);
            }
            hongImage.setImageResource(R.drawable.hong_opened);
        } else {
            // A recycled holder may have shown an opened packet.
            frame.setBackgroundResource(position == Position.left ? R.drawable.red_bg_left : R.drawable.red_bg);
            hongImage.setImageResource(R.drawable.hong);
        }

        // Joins the packet title and id with a dot: title Hi and id 42 give Hi.42.
        title.setText(String.format("%s.%s", hong.title, hong.id));
        subTitle.setText("支付宝红包");
        // The listener captures this message, so it is replaced on each bind.
        frame.setOnClickListener((view) -> {
            clickCallback.onClick(mesg);
        });
    }
}
