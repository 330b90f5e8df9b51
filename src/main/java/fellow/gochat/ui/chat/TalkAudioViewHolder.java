/*
 * Shows a voice message as a bubble with its length and plays it or pauses it on tap. bindData
 * prepares the audio content if needed, then writes the length and a static speaker icon. A tap
 * pauses the shared LCIMAudioHelper player when it is already playing this message's local file.
 * Otherwise it starts that file and shows an animated icon until the player reports the end or the
 * bubble is tapped again. The animation object is kept in a field so that stopping can reach it
 * later.
 */
package fellow.gochat.ui.chat;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fellow.gochat.R;
import fellow.gochat.helper.LCIMAudioHelper;
import fellow.gochat.model.AudioContent;
import fellow.gochat.model.Message;

import timber.log.Timber;

public class TalkAudioViewHolder extends TalkBaseViewHolder {


    public TextView chatContent;
    private View frame;
    public boolean playing = false;
    /**
     * Set by startRecordAnimation and null until the first play, which is why the stop method
     * checks it.
     */
    private AnimationDrawable anim;

    public TalkAudioViewHolder(Context context, ViewGroup root, Position position, boolean showName) {
        super(context, root, position, showName);
    }

    @Override
    public void initView() {
        super.initView();

        // Reuses the text bubble layouts, so the audio label is that layout's text view plus a
        // compound icon.
        if (position == Position.left) {
            wrapper.addView(View.inflate(getContext(), R.layout.talk_inner_text_left, null));
        } else {
            wrapper.addView(View.inflate(getContext(), R.layout.talk_inner_text_right, null));
        }
        chatContent = itemView.findViewById(R.id.tv_content);
        chatContent.setTextColor(getContext().getResources().getColor(R.color.thick_gray));

        frame = itemView.findViewById(R.id.tv_chatcontent_main_layout);


    }

    @Override
    public void bindData(Message mesg, ChatActivity.ItemClicked clickCallback) {
        super.bindData(mesg, clickCallback);

        // If preparing the content throws, the error text is shown, the duration is not set and
        // the click handler is removed.
        try {
            if (!mesg.getInner().ready()) {
                // 内容未就绪时先准备
                mesg.getInner().prepare(null);
            }
        } catch (Exception e) {
            chatContent.setText("语音加载失败...");
            frame.setOnClickListener(null);
            e.printStackTrace();
            return;
        }

        AudioContent ac = (AudioContent) mesg.getInner();
        // A length of 12 is shown as 12''.
        chatContent.setText(ac.length + "''");
        if (position == Position.right) {
            chatContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lcim_chat_voice_left3, 0);
        } else {
            chatContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lcim_chat_voice_right3, 0, 0, 0);
        }

        // Each bind replaces the listener, so a recycled holder acts on the message it was last
        // bound to.
        frame.setOnClickListener((view) -> {
            // 正在播放当前音频则暂停，否则播放当前音频
            if (LCIMAudioHelper.getInstance().isPlaying()
                    && LCIMAudioHelper.getInstance().getAudioPath().equals(mesg.getInner().getLocalPath())) {
                LCIMAudioHelper.getInstance().pausePlayer();
                stopRecordAnimation(chatContent);
            } else {
                LCIMAudioHelper.getInstance().playAudio(mesg.getInner().getLocalPath());
                // Registered each time playback starts, so the icon goes back to the static one
                // when the audio ends.
                LCIMAudioHelper.getInstance().addFinishCallback(new LCIMAudioHelper.AudioFinishCallback() {
                    @Override
                    public void onFinish() {
                        stopRecordAnimation(chatContent);
                    }
                });
                startRecordAnimation(chatContent);
            }

            Timber.d("clicked the message body => " + mesg.body);
            Timber.d("clicked the message inner => " + Message.gson.toJson(mesg.getInner()));
        });


    }


    // Audio play animation
    private void startRecordAnimation(TextView content) {
        // Left bubbles put the animated icon in the left slot and right bubbles in the right slot;
        // the other slot is cleared.
        content.setCompoundDrawablesWithIntrinsicBounds(position == Position.left ? R.drawable.lcim_chat_anim_voice_left : 0, 0,
                position != Position.left ? R.drawable.lcim_chat_anim_voice_right : 0, 0);
        // Reads back from the same slot (index 0 is left, 2 is right in getCompoundDrawables); the
        // cast requires those drawables to be animation lists.
        anim = (AnimationDrawable) content.getCompoundDrawables()[position != Position.left ? 2 : 0];
        anim.start();
    }

    private void stopRecordAnimation(TextView content) {
        // Puts back the static icon in the same slot that bindData uses for this side.
        content.setCompoundDrawablesWithIntrinsicBounds(position == Position.left ? R.drawable.lcim_chat_voice_right3 : 0, 0,
                position != Position.left ? R.drawable.lcim_chat_voice_left3 : 0, 0);

        if (null != anim) {
            anim.stop();
        }
    }

}
