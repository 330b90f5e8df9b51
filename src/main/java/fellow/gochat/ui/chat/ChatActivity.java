/*
 * Runs the chat screen for one conversation partner, a User passed under the "user" extra, and
 * merges messages from several sources into one adapter list that holds the newest row at index 0,
 * shown at the bottom by a reversed layout. TalkViewModel's LiveData feeds updateMessages, which
 * either fills the list, appends an older history page at the tail, or merges live rows. Text goes
 * out over the UDP socket and images and voice over HTTP in sendx, and each is inserted at the
 * head at once. Later events patch the row by cid through uiUpdateSingleMessage. onStart loads
 * from the stored session and subscribes to LongService.uiSubject, and onStop disposes that
 * subscription. Tapping a red packet runs preUnseal, which may detour through bindAli and then
 * call preUnseal again.
 */
package fellow.gochat.ui.chat;

import android.arch.lifecycle.ViewModelProviders;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alipay.sdk.app.AuthTask;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.SettingService;

import fellow.gochat.Api;
import fellow.gochat.GoChat;
import fellow.gochat.R;
import fellow.gochat.helper.Util;
import fellow.gochat.helper.ali.AuthResult;
import fellow.gochat.model.Cc;
import fellow.gochat.model.Hong;
import fellow.gochat.model.ImageContent;
import fellow.gochat.model.Message;
import fellow.gochat.model.Session;
import fellow.gochat.model.UDPMsg;
import fellow.gochat.model.User;
import fellow.gochat.service.LongService;
import fellow.gochat.service.MsgEvent;
import fellow.gochat.ui.activity.BindAliActivity;
import fellow.gochat.ui.activity.RedActivity;
import fellow.gochat.ui.activity.RedbagOpenActivity;
import fellow.gochat.ui.view.LCIMRecordButton;
import fellow.gochat.ui.view.SmoothInputLayout;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.openhft.hashing.LongHashFunction;

import timber.log.Timber;

public class ChatActivity extends AppCompatActivity
    implements View.OnClickListener, View.OnTouchListener, TextWatcher,
        SmoothInputLayout.OnVisibilityChangeListener{
  /**
   * Intent extra keys written by chat_del alongside the session's sid; onCreate reads the "user"
   * extra instead.
   */
  public static final String KEY_SESSION_ID = "key_session_id";
  public static final String KET_SESSION_LAST_SID = "key_session_last_sid";

  TalkAdapter adapter;
  private RecyclerView recyclerView;
  RecyclerView.LayoutManager mLayoutManager;
  /**
   * The conversation partner. Its uid is the session id compared with incoming events and passed
   * to every load, sync and send call.
   */
  private User theUser;

  TalkViewModel viewModel;
  /**
   * Shared by preUnseal and bindAli; each assignment replaces the reference, so the dismiss calls
   * act on whichever dialog was created last.
   */
  MaterialDialog hongDialog;

  /**
   * Set in onStart and disposed in onStop, so uiSubject events reach this screen only while it is
   * started.
   */
  Disposable uiDisposable;
  /**
   * When bound, registers a callback for theUser.uid with the service. Each message is wrapped in
   * a one-element list and posted to the view model, so it reaches updateMessages on the main
   * thread like any other batch.
   */
  ServiceConnection conn = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      LongService ls = ((LongService.LongServiceBinder) iBinder).getLongService();
      ls.activeConversation(theUser.uid, msg -> {
        Timber.d("add new msg to conversation list => " + msg.toShortString());
        List<Message> lm = new ArrayList<>();
        lm.add(msg);
        viewModel.getTalkMessages().postValue(lm);
      });
    }

    @Override public void onServiceDisconnected(ComponentName componentName) {
      Timber.d("Disconnected the conversation from the LongService");
    }
  };


  /**
   * setupViews must run before the adapter is attached because it looks up recyclerView. theUser
   * is read afterwards, and the scroll and layout listeners only touch it on later events.
   */
  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_chat);
    Toolbar myToolbar = findViewById(R.id.toolbar);
    setSupportActionBar(myToolbar);
    setupViews();

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    Timber.d("xxxxxxxxxxx onCreate xxxxxxxxxxxxx");
    // A saved state takes priority so a recreated activity keeps its partner; onSaveInstanceState
    // writes the same "user" key.
    if (savedInstanceState != null) {
      theUser = (User) savedInstanceState.getSerializable("user");
    } else {
      theUser = (User) getIntent().getExtras().getSerializable("user");
    }
    // The click callback opens a preview of the local file for image messages and starts the red
    // packet flow for red packet messages. Every other type is ignored.
    adapter = new TalkAdapter(new LinkedList<>(), true, mesg -> {
      Timber.d("Clicked Message: %s", mesg.toDebugString());
      long hash = LongHashFunction.xx(0x47).hashLong(100L);
      Timber.d("hash testxxxxxxxxx=>: %s", hash);
      if(mesg.ctype == UDPMsg.CT_IMAGE_02){
        ImageContent ic = (ImageContent) mesg.getInner();
        List<LocalMedia> list = new ArrayList<>();
        list.add(new LocalMedia(ic.getLocalPath(), 0, 0, "?"));
        PictureSelector.create(this)
                .themeStyle(R.style.picture_default_style)
                .openExternalPreview(0, list);
      }else if(mesg.ctype == UDPMsg.CT_DIST_RED_10){
        preUnseal(mesg);
      }
    });
    // Reverse layout puts adapter position 0 at the bottom, which matches the list keeping the
    // newest message first.
    mLayoutManager = new SmoothScrollLayoutManager(this, LinearLayoutManager.VERTICAL, true);
    recyclerView.setLayoutManager(mLayoutManager);
    recyclerView.setAdapter(adapter);

    viewModel = ViewModelProviders.of(this).get(TalkViewModel.class);
    viewModel.getTalkMessages().observe(this, this::updateMessages);
  }

  /**
   * Asks the server whether the packet can be opened, sending the packet id in long1 and the
   * current time, with a progress dialog that closes on success or error. Status 200 opens the
   * packet screen with the returned body. Status 302 starts the binding screen and also shows a
   * dialog with the header comment whose confirm button runs bindAli with the body's extra string.
   * Any other status or error shows a toast.
   */
  private void preUnseal(Message mesg) {
    Hong hong = (Hong)mesg.getInner();
    Cc c = new Cc();
    c.ts = System.currentTimeMillis();
    c.long1 = hong.id;
    hongDialog = new MaterialDialog.Builder(this).progress(true, 0).show();
    GoChat.i.api.preUnseal(GoChat.i.getCurrentUser().token, c)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doAfterTerminate(() -> hongDialog.dismiss())
        .subscribe(httpRes -> {
          if(httpRes.header.status == 200){
            RedbagOpenActivity.openRedActivity(this, httpRes.body, mesg);
          }else if(httpRes.header.status == 302){
            Intent i = new Intent();
            i.setClass(this, BindAliActivity.class);
            startActivityForResult(i, 8765);
            Timber.d("需要绑定支付宝账号");
            Hong needBindAliHong = httpRes.body;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(httpRes.header.comment);
            builder.setNegativeButton("取消", null);
            builder.setPositiveButton("确定", (dia, ind) -> {
              bindAli(needBindAliHong.extra, mesg);
            });
            builder.show();
          } else{
            Toast.makeText(this, String.format("无法打开红包%s", httpRes.header.comment), Toast.LENGTH_SHORT).show();
          }
        }, err -> {
          Toast.makeText(this, String.format("无法打开红包%s", err.getMessage()), Toast.LENGTH_SHORT).show();
          err.printStackTrace();
        });
  }

  /**
   * Calls authV2 on an io thread because that SDK call blocks until the user finishes authorizing.
   * Only the matching result status leads to uploading the returned user id. A 200 answer repeats
   * preUnseal for the same message, so the packet opens once the account is bound.
   */
  private void bindAli(String toAli, Message mesg) {
    Single.just(toAli)
        .subscribeOn(Schedulers.io())
        .map(str -> {
          AuthTask authTask = new AuthTask(this);
          Map<String, String> result = authTask.authV2(str, true);
          AuthResult authResult = new AuthResult(result, true);
          Timber.d("支付宝授权结果：%s", authResult.toString());
          return authResult;
        })
        .flatMap(authResult -> {
          Single<Api.Response<Cc>> single = null;
          if(authResult.getResultStatus().equals("9000")){
            Cc c = new Cc();
            c.extra2 = authResult.getUserId();
            // flatMap runs on the io thread, so the progress dialog has to be built on the UI
            // thread.
            runOnUiThread(()->{
              hongDialog = new MaterialDialog.Builder(this).progress(true, 0).show();
            });
            single = GoChat.i.api.upAliUserId( GoChat.i.getCurrentUser().token, c);
          }
          return single;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        // Before the handlers, so the dismissed dialog is this one and not the one preUnseal opens.
        .doOnEvent((httpRes, err) -> hongDialog.dismiss())
        .subscribe(httpRes -> {
          if(httpRes.header.status == 200){
            preUnseal(mesg);
          }else{
            Toast.makeText(this, String.format("绑定支付宝账号失败，请重试%s", httpRes.header.comment), Toast.LENGTH_SHORT).show();
          }
        }, err -> {
          Toast.makeText(this, String.format("操作失败请重试%s", err.getMessage()), Toast.LENGTH_SHORT).show();
          err.printStackTrace();
        });

  }

  //#0 initViews

  private View uploadImg;
  private View takePhoto;
  private View distHong;
  private SmoothInputLayout lytContent;
  private View btnVoice;
  private EditText edtInput;
  private View btnEmoji;
  private LCIMRecordButton btnSendVoice;
  private View btnMore;
  private View btnSend;
  private View vEmoji;
  private View vMore;

  /**
   * Wires the input bar: this activity is the click, touch, text and visibility listener for its
   * parts. Both scroll behaviours below depend on the reversed layout, where the top of the screen
   * is the oldest end of the list.
   */
  private void setupViews(){
    uploadImg = findViewById(R.id.upload_img);
    uploadImg.setOnClickListener(this);

    takePhoto = findViewById(R.id.open_camera);
    takePhoto.setOnClickListener(this);

    distHong = findViewById(R.id.ali_red);
    distHong.setOnClickListener(this);

    lytContent = findViewById(R.id.sil_lyt_content);
    btnVoice = findViewById(R.id.sil_ibtn_voice);
    edtInput = findViewById(R.id.sil_edt_input);
    btnEmoji = findViewById(R.id.sil_ibtn_emoji);
    btnSendVoice = findViewById(R.id.sil_btn_send_voice);
    btnMore = findViewById(R.id.sil_ibtn_more);
    btnSend = findViewById(R.id.sil_ibtn_send);
    vEmoji = findViewById(R.id.sil_lyt_emoji);
    vMore = findViewById(R.id.sil_lyt_more);
    recyclerView = findViewById(R.id.recycler_view);
    lytContent.setOnVisibilityChangeListener(this);
    btnVoice.setOnClickListener(this);
    edtInput.addTextChangedListener(this);
    btnEmoji.setOnClickListener(this);
    initRecordBtn();
    btnMore.setOnClickListener(this);
    btnSend.setOnClickListener(this);
    edtInput.setOnTouchListener(this);
    recyclerView.setOnTouchListener(this);
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // dy < 0 means the view moved toward older rows. When it can no longer scroll up, the
        // oldest row, the tail of the list, supplies the sid to page back from.
        if(dy < 0){
          if(!recyclerView.canScrollVertically(-1)){//向上抹拉
            viewModel.loadPrevious(theUser.uid, adapter.list.getLast().sid);
          }
        }
      }
    });

    recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
          int oldRight, int oldBottom) {
        // Fires when the keyboard resizes the view while typing and keeps the newest row in sight.
        // More than 10 rows away, it waits 100 ms and jumps instead of animating through every
        // row.
        if(edtInput.hasFocus() && adapter.getItemCount() != 0) {
          int first = ((LinearLayoutManager)mLayoutManager).findFirstVisibleItemPosition();
          if(first > 10){
            recyclerView.postDelayed(()-> {
              recyclerView.scrollToPosition(0);
            }, 100L);
          }else{
            recyclerView.smoothScrollToPosition(0);
          }
        }
      }
    });
  }

  /**
   * Returns the head row's sid, or 0 for an empty list. Outgoing messages pass it as the sid of
   * the row they follow.
   */
  private long getPreviousSid(){
    long previousSid = 0;
    if(adapter.list.size() > 0){
      previousSid = adapter.list.getFirst().sid;
    }
    return previousSid;
  }

  /**
   * The message is shown at once and saved in the background, before the server answers. On
   * success the locally assigned sid is kept in mocksid, and sid, time, body and seq take the
   * confirmed values. A failed upload marks the row failed (state 4), as a failed text is.
   */
  private void sendx(Message mesg) {
    // The row is inserted before the request is even built, so it shows while the upload runs.
    // saveSendMessage runs on subscription, before the request goes out.
    mesg.dataType = theUser.type;
    addNewMessageIntoAdapter(mesg);

    Single<Api.Response<Message>> httpPost = GoChat.i.api.httpSendx(GoChat.i.getCurrentUser().token, mesg.getJSON(), mesg.getInner().getMultiparts())
        .doOnSubscribe(d -> mesg.saveSendMessage());
    // There is no observeOn, so both handlers run on the io thread; uiUpdateSingleMessage moves
    // the adapter change onto the UI thread.
    httpPost.subscribeOn(Schedulers.io()).subscribe(httpRes -> {
      Message confirmed = httpRes.body;
      mesg.mocksid = mesg.sid;
      mesg.sid = confirmed.sid;
      mesg.time = confirmed.sid;
      mesg.body = confirmed.body;
      mesg.seq = confirmed.seq;
      mesg.state = Message.STATE_FINISH;
      mesg.onSendSuccess();
      uiUpdateSingleMessage(mesg);
      Timber.d("HTTP SEND status => %s", httpRes.header.status);
    }, err -> {
      err.printStackTrace();
      // Records the failure by sid, cid and sender so the stored row matches the failed state
      // shown.
      GoChat.i.getDb().messageDao().onSendFailed(mesg.sid, mesg.cid, mesg.fromId);
      mesg.state = Message.STATE_FAILED;
      uiUpdateSingleMessage(mesg);
    });
  }

  /**
   * Recordings shorter than 1 second are dropped. Longer ones are moved out of the temporary path
   * into the assets folder for the timestamp and the voice type, keeping the file name. The length
   * in seconds is stored as a long, together with the name and absolute path, and sent through
   * sendx.
   */
  private void initRecordBtn() {
    btnSendVoice.setRecordEventListener(new LCIMRecordButton.RecordEventListener() {
      @Override public void onFinishedRecord(String tmpAudioPath, int secs) {
        if(secs >= 1){
          long ts = System.currentTimeMillis();
          File tmpAudio = new File(tmpAudioPath);
          File folder = Message.getAssetsFolder(ts, UDPMsg.CT_VOICE_03);
          File renameTo = new File(folder, tmpAudio.getName());

          tmpAudio.renameTo(renameTo);
          String fn = renameTo.getName();
          Timber.d("Time: %s, size: %s", secs, renameTo.length());

          HashMap<String,Object> attrs = new HashMap<>();
          attrs.put("length", (long)secs);
          attrs.put("fn", fn);
          attrs.put("localPath", renameTo.getAbsolutePath());

          Message voice = GoChat.i.getCurrentUser().voice(theUser.uid, ts, getPreviousSid(), attrs);
          sendx(voice);
        }
      }
      // A short vibration marks the moment recording begins.
      @Override public void onStartRecord() {
        shakeItBaby();
        Timber.d("start to record");
      }
    });
  }

  /**
   * Rows are matched by cid rather than sid because sid is replaced by the server value after
   * confirmation. Only the first match is updated. All reads and writes of the adapter list happen
   * inside runOnUiThread, so callers on io threads can use it.
   */
  private void uiUpdateSingleMessage(Message one){
    runOnUiThread(()->{
      for (int i = 0; i < adapter.list.size(); i++) {
        Message next = adapter.list.get(i);
        if(next.cid != one.cid) continue;

        next.state = one.state;
        next.sid = one.sid;
        next.time = one.sid;
        next.seq = one.seq;
        adapter.notifyItemChanged(i);
        break;
      }
    });
  }

  /**
   * Keeps the input order and inserts a time row wherever two neighbours are more than 5 minutes
   * (300000 ms) apart. Built from the end with addFirst, so with a newest-first input of sids
   * [600000, 0] it yields [600000, indicator, 0], with the indicator placed just above the newer
   * row on screen. The first item handled, the input's last, never gets an indicator.
   */
  private LinkedList<Message> toLinkList(List<Message> list, boolean addTimeInticator) {
    LinkedList<Message> ll = new LinkedList<>();
    Message previous = null;
    for (int i = list.size(); i > 0; i--) {
      Message m = list.get(i - 1);
      if(addTimeInticator && previous != null){
        if(m.sid - previous.sid > 5 * 60 * 1000){
          ll.addFirst(Message.timeIndicator(Util.humanTime(m.sid)));
        }
      }
      previous = m;
      ll.addFirst(m);
    }
    return ll;
  }

  private void addNewMessageIntoAdapter(Message mesg){
    // Read before inserting, because the insert itself shifts the first visible position.
    // Auto-scroll happens only when the newest row was already in view.
    boolean shouldScroll = ((LinearLayoutManager) mLayoutManager)
        .findFirstVisibleItemPosition() == 0;
    int inserted = 0;
    // Gaps here use 30 seconds, not the 5 minutes used elsewhere. For example, head sid 1000 and
    // new sid 40000 give a gap of 39000, so an indicator goes in behind the message and two rows
    // are reported inserted at 0.
    if(adapter.list.size() > 0
        && (mesg.sid - adapter.list.getFirst().sid) > (30 * 1000)){
      Message time = Message.timeIndicator(Util.humanTime(mesg.sid));
      adapter.list.addFirst(time);
      inserted++;
    }
    adapter.list.addFirst(mesg);

    adapter.notifyItemRangeInserted(0, inserted + 1);
    if(shouldScroll){
      recyclerView.smoothScrollToPosition(0);
    }
  }

  /**
   * An empty adapter takes the whole batch. Otherwise a batch starting before the oldest shown
   * time is a history page and goes on the tail. A batch whose last sid is newer than the head sid
   * is prepended whole, and anything else is merged row by row.
   */
  private void updateMessages(List<Message> list) {
    if(adapter.list.size() == 0){//初始化
      adapter.list.addAll(toLinkList(list, true));
      adapter.notifyDataSetChanged();
    }else{
      Message readyLast = list.get(list.size()- 1);
      Message readyFirst = list.get(0);

      if(readyFirst.time < (adapter.list.getLast().time)){ //当往回看历史消息时
        LinkedList<Message> mll = toLinkList(list, true);
        adapter.list.addAll(mll);
        adapter.notifyItemRangeInserted(adapter.list.size() - mll.size(), mll.size());
      }else {
        int added = 0;
        boolean needScroll = (((LinearLayoutManager) mLayoutManager)
            .findFirstVisibleItemPosition() == 0);

        Timber.d("NNNNNNNNEEEEEEEEEEEEEEEEDDDDDDDDDDDDD SSSSSSSSSCCCCCCCCCCRRRRRRRROOOOOOOOOLLLLLLLLLLLL");
        // The whole batch is newer than everything shown, so it is prepended without per-row
        // matching. No indicator is placed between the batch and the previous head.
        if (readyLast.sid > adapter.list.getFirst().sid) {
          LinkedList<Message> mll = toLinkList(list, true);
          adapter.list.addAll(0, mll);
          adapter.notifyItemRangeInserted(0, mll.size());
          added += mll.size();
        }else {
          // Every row shown before the merge is scanned, so a message older than the newest rows
          // still finds its place.
          int safe = adapter.list.size();
          // Walks the batch from its last item. Each item looks for the first non-indicator row
          // that is not newer than itself. An equal sid only updates a changed state, and an older
          // sid gets the item inserted just before it, with a time row when the gap exceeds 5
          // minutes.
          for (int i = list.size(); i > 0; i--) {
            Message one = list.get(i-1);
            for (int j = 0; j < safe; j++) {
              Message existed = adapter.list.get(j);
              if(one.sid < existed.sid || existed.indicatorType != 0) continue;
              if (one.sid == existed.sid) {
                if (one.state != existed.state) {
                  existed.state = one.state;
                  adapter.notifyItemChanged(j);
                }
                break;
              } else if(one.sid > existed.sid){
                if(one.sid - existed.sid > (5 * 60 * 1000)){
                  adapter.list.add(j, Message.timeIndicator(Util.humanTime(one.sid)));
                  adapter.notifyItemInserted(j);
                  added++;
                }
                adapter.list.add(j, one);
                adapter.notifyItemInserted(j);
                Timber.d("NNNNNNNNEEEEEEEEEEEEEEEEDDDDDDDDDDDDD =================>" + j);
                added++;

                break;
              }
            }
          }
        }

        // Posted with a 15 ms delay so the scroll runs after the inserts above have been laid out.
        if (needScroll && added > 0) {
          recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
              recyclerView.smoothScrollToPosition(0);
            }
          }, 15);
        }
      }
    }
  }

  @Override public void onSaveInstanceState(Bundle savedInstanceState){
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putSerializable("user", theUser);
  }

  /**
   * Every start reloads from storage, because onStop drops the live subscription and events
   * arriving in between are missed. With exactly one stored session, loading starts at
   * lastOpenSid, and a remote sync is added when cseq is behind seq. With zero or several
   * sessions, a full sync from 0 runs.
   */
  @Override protected void onStart() {
    super.onStart();

    Timber.d("xxxxxxxxxxx onStart xxxxxxxxxxxxx");
    setTitle(theUser.name);

    GoChat.i.getDb()
        .sessionDao()
        .get(theUser.uid)
        .subscribeOn(Schedulers.io())
        .subscribe(list->{
          if(list.size() == 1){
            Session se = list.get(0);
            viewModel.loadFrom(theUser.uid, se.lastOpenSid);
            if(se.cseq < se.seq){
              viewModel.syncAndLoad(theUser.uid, 0, GoChat.i.getCurrentUser().token);
              Timber.d("需要同步远程的消息");
            }
          }else{
            viewModel.syncAndLoad(theUser.uid, 0, GoChat.i.getCurrentUser().token);
          }
        }, err -> err.printStackTrace());

    // Only events for this partner's uid are used. Received messages and confirmed sends advance
    // the session's lastOpenSid, using the server-confirmed sid for sends, so the next onStart
    // resumes past them. Failures only repaint the row.
    uiDisposable = LongService.uiSubject.subscribeOn(Schedulers.io()).subscribe(mesg -> {
      if(mesg.sessionId == theUser.uid){
        if(mesg.udpEvent.type == MsgEvent.EventType.RECEIVE){
          Timber.d("add new msg to conversation list => " + mesg.toShortString());
          List<Message> lm = new ArrayList<>();
          lm.add(mesg);
          GoChat.i.getDb().sessionDao().advanceLastOpenSid(theUser.uid, mesg.sid, mesg.seq);
          viewModel.getTalkMessages().postValue(lm);
        }else if(mesg.udpEvent.type == MsgEvent.EventType.SEND_FAILED){
          uiUpdateSingleMessage(mesg);
        }else if(mesg.udpEvent.type == MsgEvent.EventType.SEND_SUCCESS){
          Timber.d("UI接收到了发送成功的消息");
          GoChat.i.getDb().sessionDao().advanceLastOpenSid(theUser.uid, mesg.udpEvent.message.confirmedSid, mesg.seq);
          uiUpdateSingleMessage(mesg);
        }
      }
    }, err-> err.printStackTrace());
  }

  @Override
  protected void onDestroy(){
    Timber.d("xxxxxxxxxxx onDestroy xxxxxxxxxxxxx");
    super.onDestroy();
  }

  @Override protected void onStop() {
    Timber.d("xxxxxxxxxxx onStop xxxxxxxxxxxxx");
    // Disposed before super.onStop so no event is handled after the screen stops.
    if(uiDisposable != null){
      uiDisposable.dispose();
    }
    super.onStop();
  }

  //#2 Event for SmoothInputLayout
  @Override public void onClick(View view) {
    switch (view.getId()) {
      case R.id.ali_red: {
        hideMorePane();
        RedActivity.distRed(this, theUser);
        break;
      }
      case R.id.open_camera:{
        // The camera writes into the image assets folder for the current time. Camera and gallery
        // share request code 188, so onActivityResult handles both the same way.
        AndPermission.with(this)
            .permission(Permission.Group.CAMERA)
            .onGranted(permissions -> {
              PictureSelector.create(this)
                  .openCamera(PictureMimeType.ofImage())
                  .setOutputCameraPath(Message.getAssetsFolderPath(System.currentTimeMillis(), UDPMsg.CT_IMAGE_02))
                  .forResult(188);
              hideMorePane();
            })
            .onDenied(permissions -> {
              // Only a permanent denial sends the user to the settings screen; an ordinary denial
              // changes nothing.
              if (AndPermission.hasAlwaysDeniedPermission(this, permissions)) {
                SettingService settingService = AndPermission.permissionSetting(this);
                settingService.execute();
                settingService.cancel();
              }
            })
            .start();
        break;
      }
      case R.id.sil_btn_send_voice:{
        Toast.makeText(getApplicationContext(), R.string.smoothinputlayout_voice, Toast.LENGTH_SHORT).show();
        break;
      }
      // Emoji and more act as a toggle pair: selecting one clears the other, and pressing a
      // selected button again returns to the keyboard.
      case R.id.sil_ibtn_emoji:{
        btnMore.setSelected(false);
        if (btnEmoji.isSelected()) {
          btnEmoji.setSelected(false);
          showInput();
        } else {
          btnEmoji.setSelected(true);
          showEmoji();
        }
        break;
      }

      case R.id.sil_ibtn_more:{
        btnEmoji.setSelected(false);
        btnVoice.setSelected(false);
        if (btnMore.isSelected()) {
          btnMore.setSelected(false);
          showInput();
        } else {
          btnMore.setSelected(true);
          showMore();
        }
        break;
      }

      case R.id.sil_ibtn_send:{
        sendMessage();
        break;
      }

      // Voice mode is entered only once microphone permission is granted. It closes the pane and
      // keyboard first, so the record button replaces the text box cleanly.
      case R.id.sil_ibtn_voice:{
        btnMore.setSelected(false);
        btnEmoji.setSelected(false);
        if (btnVoice.isSelected()) {
          btnVoice.setSelected(false);
          showInputWidget();
        } else {
          AndPermission.with(this)
              .permission(Permission.Group.MICROPHONE)
              .onGranted(permissions -> {
                btnVoice.setSelected(true);
                lytContent.closeInputPane();
                lytContent.closeKeyboard(true);
                showVoiceWidget();
              })
              .onDenied(permissions -> {
                if (AndPermission.hasAlwaysDeniedPermission(this, permissions)) {
                  SettingService settingService = AndPermission.permissionSetting(this);
                  settingService.execute();
                  settingService.cancel();
                }
              })
              .start();
        }
        break;
      }
      case R.id.upload_img:{
        // Opens the gallery for up to 5 items of any media type in multiple-select mode, with
        // preview turned off.
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofAll())
            .maxSelectNum(5)
            .selectionMode(PictureConfig.MULTIPLE)
            .previewImage(false)
            .forResult(188);
        hideMorePane();
        break;
      }
    }
  }

  /**
   * Resets all three toggle buttons together with closing the keyboard and pane, so no button
   * stays highlighted for a pane that is hidden.
   */
  private void hideMorePane(){
    btnVoice.setSelected(false);
    btnEmoji.setSelected(false);
    btnMore.setSelected(false);
    lytContent.closeKeyboard(false);
    lytContent.closeInputPane();
  }

  /**
   * Code 188 comes from both the gallery and the camera picker. REQ_DIST_RED_CODE returns a finished
   * message under "message", which is only displayed. Other codes go to super.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 188) {
      if (resultCode == RESULT_OK) {
        if (data != null) {
          List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
          if(selectList.size() > 0){
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title("正在准备上传")
                .content(String.format("共有%s个图片", selectList.size()))
                .progress(true, 0)
                .show();
            // Thumbnails are built off the main thread, and each picked file gets its own
            // timestamp and the newest shown sid. Sending happens back on the main thread in
            // picked order. An error closes the dialog and is shown; no picture is sent.
            Single.just(selectList)
                .map(list -> {
                  // Each picked file becomes one image message carrying its size, name and
                  // original path. After genThumb, the body is serialized again from the content
                  // so it includes whatever genThumb set.
                  List<Message> imgMesgs = new ArrayList<>();
                  for (LocalMedia media : list) {
                    String ppath = media.getPath();
                    File img = new File(ppath);
                    long ts = System.currentTimeMillis();
                    HashMap<String, Object> attrs = new HashMap<>();
                    attrs.put("length", img.length());

                    attrs.put("fn", img.getName());
                    attrs.put("originPath", ppath);

                    Message im = GoChat.i.getCurrentUser().upImage(theUser.uid, ts, getPreviousSid(), attrs);
                    ImageContent ic = (ImageContent) im.getInner();
                    ic.genThumb(this);
                    im.body = Message.gson.toJson(ic);

                    imgMesgs.add(im);
                  }
                  return imgMesgs;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(() -> dialog.dismiss())
                .subscribe(list -> {
                  for (Message im : list) {
                    sendx(im);
                  }
                }, err -> Toast.makeText(this, String.format("图片发送失败:%s", err.getMessage()), Toast.LENGTH_SHORT).show());
          }
          Timber.d("selected photo size => " + selectList.size());
        }
      }
    } else if(requestCode == RedActivity.REQ_DIST_RED_CODE){
      if(resultCode == RESULT_OK){
        if(data != null){
          Bundle bundle = data.getExtras();
          Message mesg = (Message)bundle.getSerializable("message");
          Timber.d("XXXXXXXXXXXXXXXXX==>" + mesg.toShortString());
          addNewMessageIntoAdapter(mesg);
        }
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Calling afterTextChanged with the current text restores the right send or more button for any
   * text typed before switching to voice.
   */
  private void showInputWidget() {
    edtInput.setVisibility(View.VISIBLE);
    btnEmoji.setVisibility(View.VISIBLE);
    btnSendVoice.setVisibility(View.GONE);
    afterTextChanged(edtInput.getText());
    showInput();
  }

  /**
   * The more button is forced visible and send hidden, whatever text is in the box, because the
   * box itself is hidden.
   */
  private void showVoiceWidget() {
    edtInput.setVisibility(View.GONE);
    btnEmoji.setVisibility(View.GONE);
    btnSendVoice.setVisibility(View.VISIBLE);
    btnMore.setVisibility(View.VISIBLE);
    btnSend.setVisibility(View.GONE);
  }

  private void showInput() {
    lytContent.showKeyboard();
    afterTextChanged(edtInput.getText());
  }

  private void showEmoji() {
    vEmoji.setVisibility(View.VISIBLE);
    vMore.setVisibility(View.GONE);
    lytContent.showInputPane(true);
  }

  private void showMore() {
    edtInput.setVisibility(View.VISIBLE);
    btnEmoji.setVisibility(View.VISIBLE);
    btnSendVoice.setVisibility(View.GONE);
    vEmoji.setVisibility(View.GONE);
    vMore.setVisibility(View.VISIBLE);
    lytContent.showInputPane(false);
  }

  /**
   * Text goes out over the UDP socket, while images and voice go over HTTP in sendx. The newest
   * row's sid, or 0, is passed as mocksid. Saving, then sending, run on an io thread in parallel
   * with the UI insert.
   */
  private void sendMessage() {
    // Empty text is ignored. The UDP packet is built on the main thread, and only saving and
    // sending move to the io thread, with the save finishing before the socket send.
    if (edtInput.getText().toString().length() > 0) {
      long mocksid = 0;
      if(adapter.list.size() > 0){
        mocksid = adapter.list.getFirst().sid;
      }
      Message txt = GoChat.i.getCurrentUser().typed(theUser.uid, edtInput.getText().toString(), mocksid);
      txt.dataType = theUser.type;

      UDPMsg m = UDPMsg.obtainTextData(txt, theUser.getGroupFlag());
      Single.just(txt).subscribeOn(Schedulers.io())
          .subscribe(toBeSave -> {
            toBeSave.saveSendMessage();
            LongService.udpSocket.send(m);
          });

      addNewMessageIntoAdapter(txt);
      // Clearing the box triggers afterTextChanged, which swaps the send button back to more.
      edtInput.setText(null);
    }
  }

  // #3 Event for EditText
  @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    // Do nothing.
  }

  @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    // Do nothing.
  }

  /**
   * Whitespace-only text counts as empty here, so the send button appears only for text with
   * visible characters.
   */
  @Override public void afterTextChanged(Editable editable) {
    if (editable.toString().trim().length() > 0) {
      btnMore.setVisibility(View.GONE);
      btnSend.setVisibility(View.VISIBLE);
    } else {
      btnMore.setVisibility(View.VISIBLE);
      btnSend.setVisibility(View.GONE);
    }
  }

  //#4 Event for SmoothInputLayout.OnVisibilityChangeListener
  @Override public void onVisibilityChange(int visibility) {
    // The emoji button's selected state follows the pane: cleared when the pane closes, and
    // otherwise set only while the emoji view, not the more view, is showing.
    if (visibility == View.GONE) {
      btnEmoji.setSelected(false);
    } else {
      btnEmoji.setSelected(vEmoji.getVisibility() == View.VISIBLE);
    }
  }

  // #5 Event for OnTouch
  @Override public boolean onTouch(View view, MotionEvent motionEvent) {
    switch (view.getId()) {
      case R.id.sil_edt_input: {
        btnVoice.setSelected(false);
        btnEmoji.setSelected(false);
        btnMore.setSelected(false);
        afterTextChanged(edtInput.getText());
        break;
      }
      case R.id.recycler_view:{
        btnVoice.setSelected(false);
        btnEmoji.setSelected(false);
        btnMore.setSelected(false);
        lytContent.closeKeyboard(true);
        lytContent.closeInputPane();
      }
    }
    return false;
  }

  @Override public void onBackPressed() {
    // While the emoji or more pane is open, back closes the pane instead of leaving the screen.
    if (lytContent.isInputPaneOpen()) {
      lytContent.closeInputPane();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Replaces the default smooth scroll with a speed set in milliseconds per pixel. At 480 dpi,
   * 100f / 480 gives about 0.21 ms per pixel, so 1000 px takes about 208 ms.
   * LinearSmoothScroller's own default is 25f, so this scroll is four times slower.
   * recyclerView.smoothScrollToPosition delegates to the override.
   */
  public class SmoothScrollLayoutManager extends LinearLayoutManager{
    public SmoothScrollLayoutManager(Context context) {
      super(context);
    }

    public SmoothScrollLayoutManager(Context context, int orientation, boolean reverseLayout) {
      super(context, orientation, reverseLayout);
    }

    /**
     * Same as the override below at half the time per pixel, so it scrolls twice as fast.
     */
    public void fastSmoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
      LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
          return 50f / displayMetrics.densityDpi;
        }
      };
      smoothScroller.setTargetPosition(position);
      startSmoothScroll(smoothScroller);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
      LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
          return 100f / displayMetrics.densityDpi;
        }
      };
      smoothScroller.setTargetPosition(position);
      startSmoothScroll(smoothScroller);
    }
  }

  /**
   * A 10 ms buzz. From Android O the one-shot effect uses amplitude 1 on the 1 to 255 scale, while
   * older versions take only a duration.
   */
  private void shakeItBaby() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(10, 1));
    } else {
      ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(10);
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()){
      // The toolbar's up arrow finishes this screen and does not navigate to a parent.
      case android.R.id.home:{
        finish();
        return true;
      }
      case R.id.chat_setting:{
        ChatPrefActivity.chatSettings(this, theUser);
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.menu_chat, menu);
    return super.onCreateOptionsMenu(menu);
  }


  //static help function
  public interface ItemClicked{
    void onClick(Message mesg);
  }

  @Deprecated
  public static void chat_del(Context ctx, Session se){
    Intent i = new Intent();
    i.setClass(ctx, ChatActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.putExtra(ChatActivity.KEY_SESSION_ID, se.sessionId);
    i.putExtra(ChatActivity.KET_SESSION_LAST_SID, se.sid);
    ctx.startActivity(i);
  }

  /**
   * Starts this screen for one partner under the "user" extra that onCreate reads. CLEAR_TOP
   * closes any activities stacked above an existing instance in the task.
   */
  public static void chatWith(Context ctx, User u){
    Intent i = new Intent();
    i.setClass(ctx, ChatActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    Bundle bundle = new Bundle();
    bundle.putSerializable("user", u);
    i.putExtras(bundle);
    ctx.startActivity(i);
  }

}
