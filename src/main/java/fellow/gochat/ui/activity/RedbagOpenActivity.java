/*
 * Shows a received red packet and lets the user try to open it. onCreate reads the Hong and its
 * chat Message from the intent and loads the owner's name. It offers the open button only for
 * state 100 or 200; otherwise it shows the handed-out text and marks the message finished in the
 * local database. unseal() sends the open request; on status 200 it saves the returned message,
 * then moves to the detail screen. On status 201 it falls back to the same handed-out handling.
 * The closed layout finishes the screen, and showOthers swaps it for the detail screen.
 */
package fellow.gochat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;

import fellow.gochat.GoChat;
import fellow.gochat.R;
import fellow.gochat.model.Cc;
import fellow.gochat.model.Hong;
import fellow.gochat.model.Message;
import fellow.gochat.model.User;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

public class RedbagOpenActivity extends AppCompatActivity {

    @BindView(R.id.tv_username)
    TextView username;
    @BindView(R.id.tv_greeting)
    TextView greeting;
    @BindView(R.id.tv_check_lucky)
    TextView showOthers;
    @BindView(R.id.btn_open_money)
    Button open;
    @BindView(R.id.iv_avatar)
    ImageView avatar;
    @BindView(R.id.layout_closed)
    View closeD;
    /**
     * Progress dialog for unseal. A new one is made on each call and dismissed when the request
     * ends.
     */
    MaterialDialog dialog;

    User owner;
    Hong theHong;
    /**
     * The chat message that carried the packet. Its sid and fromId identify the stored message
     * that gets marked finished.
     */
    Message theMesg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redbag_open);
        ButterKnife.bind(this);
        // A tap on the closed layout simply ends the screen.
        closeD.setOnClickListener(view ->{
            finish();
        });
        try {
            Bundle b = getIntent().getExtras();
            theHong = (Hong) b.getSerializable("hong");
            if(theHong == null) {
                Timber.d("没有红包信息");
                Toast.makeText(this, "没有红包信息", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            theMesg =(Message) b.getSerializable("mesg");

            GoChat.i.getDb().userDao().get(theHong.uid).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(u -> {
                owner = u;
                username.setText(owner.name);
            });
            // Only these two state values allow opening. Any other value gets the handed-out text
            // without contacting the server.
            if (theHong.state == 100 || theHong.state == 200) {
                greeting.setText(theHong.title);
                open.setVisibility(View.VISIBLE);
                open.setOnClickListener(view -> {
                    unseal();
                });

            } else {
                open.setVisibility(View.INVISIBLE);
                greeting.setText("来晚了，红包派发完了！");
                // Single.just moves the database write onto the io scheduler, keeping disk work
                // off the main thread; the result is not observed.
                Single.just(1).subscribeOn(Schedulers.io())
                    .subscribe(i -> GoChat.i.getDb().messageDao().finish(theMesg.sid, theMesg.fromId));
            }
            // Opens the detail screen and then finishes this one, so going back does not return to
            // this packet.
            showOthers.setOnClickListener(v -> {
                RedDetailActivity.detail(RedbagOpenActivity.this, theHong);
                finish();
            });
        }
        catch( Exception e) {
            Timber.d("加载红包信息失败");
            Toast.makeText(this, "加载红包信息失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    public void unseal() {
        // progress(true, 0) shows an indeterminate spinner until the request ends.
        dialog = new MaterialDialog.Builder(this).progress(true, 0).show();
        Cc c = new Cc();
        c.id = theHong.id;

        // The request carries the packet id and the current time in milliseconds.
        c.ts = System.currentTimeMillis();
        GoChat.i.api.unsealRed(GoChat.i.getCurrentUser().token, c).subscribeOn(Schedulers.io())

            .observeOn(AndroidSchedulers.mainThread()).doAfterTerminate(() -> {
            dialog.dismiss();
        }).subscribe(httpRes -> {
            if(httpRes.header.status ==200) {
                // On 200 the body is a Message for this open. It is stamped finished, placed in
                // the session of its toId and given the current user's name and icon, then saved
                // on the io scheduler.
                Message mesg = httpRes.body;
                mesg.state = Message.STATE_FINISH;
                mesg.sessionId =mesg.toId;
                mesg.name = GoChat.i.getCurrentUser().name;
                mesg.icon = GoChat.i.getCurrentUser().icon;

                Single.just(mesg).subscribeOn(Schedulers.io())
                    .subscribe(message-> message.saveSendMessage());

                finish();
                RedDetailActivity.detail(RedbagOpenActivity.this, theHong);
            }
            else if(httpRes.header.status ==201) {
                open.setVisibility(View.INVISIBLE);
                greeting.setText("来晚了，红包派发完了！");

                Single.just(1).subscribeOn(Schedulers.io())
                    .subscribe(i -> GoChat.i.getDb().messageDao().finish(theMesg.sid, theMesg.fromId));
            }
        }, err -> Toast.makeText(this, String.format("无法打开红包%s", err.getMessage()), Toast.LENGTH_SHORT).show());
    }

    /**
     * Packs both objects under the keys "hong" and "mesg", which onCreate reads back.
     */
    public static void openRedActivity(Context ctx, Hong hong, Message mesg) {
        Intent i = new Intent();
        i.setClass(ctx, RedbagOpenActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("hong", hong);
        b.putSerializable("mesg", mesg);
        i.putExtras(b);
        ctx.startActivity(i);
    }
}
