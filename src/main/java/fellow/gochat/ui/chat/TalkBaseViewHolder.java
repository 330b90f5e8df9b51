/*
 * Base for message bubble rows: it inflates a left or right item layout, finds the common views
 * and, on each bind, fills in the name, avatar, debug ids and sending state. Subclasses add their
 * own content to wrapper by overriding initView and calling super first. They then override
 * bindData, again calling super first, to show that content.
 */
package fellow.gochat.ui.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.wang.avi.AVLoadingIndicatorView;

import fellow.gochat.R;
import fellow.gochat.helper.Icon;
import fellow.gochat.model.Message;

public abstract class TalkBaseViewHolder extends RecyclerView.ViewHolder {

    enum Position {
        left,
        center,
        right
    }

    // Common
    protected ImageView avatar;
    protected TextView username;
    protected TextView debug1, debug2, debug3;
    protected ImageView status;
    protected LinearLayout wrapper;
    protected AVLoadingIndicatorView indicatorView;

    protected Position position;
    protected boolean showName;

    public TalkBaseViewHolder(Context context, ViewGroup root, Position position, boolean showName) {
        // Any position other than left, center included, uses the right layout.
        super(LayoutInflater.from(context).inflate(position == Position.left ? R.layout.talk_item_left : R.layout.talk_item_right, root, false));
        this.position = position;
        this.showName = showName;

        // Runs during construction, before a subclass's field initializers; a field assigned in an
        // override must have no initializer of its own, or that initializer would overwrite the
        // value.
        initView();
    }

    public Context getContext() {
        return itemView.getContext();
    }

    protected void initView() {
        avatar = itemView.findViewById(R.id.iv_avatar);
        username = itemView.findViewById(R.id.tv_name);
        status = itemView.findViewById(R.id.iv_status);
        wrapper = itemView.findViewById(R.id.wrapper);
        debug1 = itemView.findViewById(R.id.tv_debug1);
        debug2 = itemView.findViewById(R.id.tv_debug2);
        debug3 = itemView.findViewById(R.id.tv_debug3);
        indicatorView = itemView.findViewById(R.id.iv_send_process);
    }


    /**
     * Holders are recycled, so each visual state is set on every call, not only when it changes.
     */
    public void bindData(Message mesg, ChatActivity.ItemClicked clickCallback) {
        if (mesg.name != null) {
            username.setText(mesg.name);
        } else {
            username.setText("");
        }
        // Visibility is only ever set to GONE here; with showName true the layout's default
        // visibility stays.
        if (!showName) {
            username.setVisibility(View.GONE);
        }
        // Icon.s maps the stored icon value to something Glide loads; the bundled avatar serves as
        // placeholder, as the error image and when there is no icon.
        if (mesg.icon != null && mesg.icon.length() > 0) {
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.avatar)
                    .error(R.drawable.avatar);
            Glide.with(itemView.getContext()).load(Icon.s(mesg.icon)).apply(options).into(avatar);
        } else {
            Glide.with(itemView.getContext()).load(R.drawable.avatar).into(avatar);
        }

        // 显示 debug 信息：服务器id、客户端id等，便于调试

        debug1.setText(String.format("sid:%s - cid:%s", mesg.sid, mesg.cid));
        debug2.setText(String.format("from:%s - to:%s - %s - %s", mesg.fromId, mesg.toId, mesg.ctype, mesg.state));
        debug3.setText(String.format("%s", mesg.seq));

        // Reset first so that a recycled row keeps no spinner or failure mark from an earlier
        // message.
        status.setVisibility(View.GONE);
        indicatorView.setVisibility(View.GONE);


        // 1: 发送中，4: 发送失败
        if (mesg.state == Message.STATE_UNCONFIRM) {
            indicatorView.setVisibility(View.VISIBLE);
        } else if (mesg.state == Message.STATE_FAILED) {
            status.setVisibility(View.VISIBLE);
        } else {
            indicatorView.setVisibility(View.GONE);
        }

    }

}
