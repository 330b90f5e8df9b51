/*
 * Text bubble: initView adds the left or right text layout to the shared wrapper and finds its
 * content view, and bindData writes the message body into it after the base fields are filled.
 */
package fellow.gochat.ui.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fellow.gochat.R;
import fellow.gochat.model.Message;

public class TalkTextViewHolder extends TalkBaseViewHolder {

    public TextView chatContent;

    public TalkTextViewHolder(Context context, ViewGroup root, Position position, boolean showName) {
        super(context, root, position, showName);
    }


    @Override
    public void initView() {
        super.initView();

        if (position == Position.left) {
            wrapper.addView(View.inflate(getContext(), R.layout.talk_inner_text_left, null));
        } else {
            wrapper.addView(View.inflate(getContext(), R.layout.talk_inner_text_right, null));
        }
        // Looked up after the add, because the view exists only once the inner layout is attached.
        chatContent = itemView.findViewById(R.id.tv_content);
    }


    @Override
    public void bindData(Message mesg, ChatActivity.ItemClicked clickCallback) {
        super.bindData(mesg, clickCallback);
        chatContent.setText(mesg.body);
    }
}
