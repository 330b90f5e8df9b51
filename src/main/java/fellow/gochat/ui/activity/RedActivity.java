/*
 * Lets the user compose a red packet (greeting, amount, packet count) for the User passed in the
 * "user" extra, then pays for it and returns the resulting chat message. Two text watchers
 * validate the amount and count fields on every edit. They share mIsVisible, which decides whether
 * the amount is split across packets or is a per-packet amount, and they share the send button,
 * which is enabled only from their in-range branches. On send, prepareRed asks the server for an
 * order, passes the returned order string to Alipay's PayTask, confirms the pay result with the
 * server, saves the returned Message locally and sets it as the activity result. Callers start the
 * screen with distRed and read the "message" extra in onActivityResult for REQ_DIST_RED_CODE.
 */
package fellow.gochat.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alipay.sdk.app.PayTask;

import fellow.gochat.Api;
import fellow.gochat.GoChat;
import fellow.gochat.R;
import fellow.gochat.helper.ali.PayResult;
import fellow.gochat.model.Hong;
import fellow.gochat.model.Message;
import fellow.gochat.model.User;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Map;

import timber.log.Timber;

/**
 * Compose screen for one red packet addressed to theUser. The view fields below are injected by
 * ButterKnife.bind in onCreate, so they are null until that call has run.
 */
public class RedActivity extends AppCompatActivity {


    @BindView(R.id.et_greetings)
    EditText greetingTitle;

    /**
     * Receiver read from the "user" extra. Its uid goes into the Hong order and its name into the
     * title, and onCreate finishes early when it is missing.
     */
    User theUser;
    /**
     * Count text that each greeting tag button writes into sliceCount before it sets the amount.
     */
    String default_mEtMoneyCount = "1";
    /**
     * Request code used by distRed, so the caller can match the result in onActivityResult.
     */
    public static final int REQ_DIST_RED_CODE = 8888;
    /**
     * 祝福语标签 1、2、3、4，前三个分别填入5、15、20元，第四个清空金额
     */
    @BindView(R.id.tig_button_1)
    Button tig_1;
    @BindView(R.id.tig_button_2)
    Button tig_2;
    @BindView(R.id.tig_button_3)
    Button tig_3;
    @BindView(R.id.tig_button_4)
    Button tig_4;

    /**
     * 察看手气金额
     */
    @BindView(R.id.tv_money)
    TextView mTvMoneyAmount; // 金额

    /**
     * 红包金额的EditText
     */
    @BindView(R.id.et_money_amount)
    EditText moneyAmount;
    /**
     * 红包个数的EditText
     */
    @BindView(R.id.et_money_count)
    EditText sliceCount;

    /**
     * 红包显示隐藏
     */
    @BindView(R.id.tv_change_type)
    TextView mTvMoneyType;
    @BindView(R.id.tv_type_info)
    TextView mTvMoneyTypeInfo;
    @BindView(R.id.iv_visible_icon)
    ImageView mTvVisibleIcon;
    /**
     * Last count parsed by the count watcher. The amount watcher parses sliceCount itself rather
     * than reading this field.
     */
    int mMoneyCount = 1; // 默认数量为1
    /**
     * When true, the typed amount is a total divided by the count (per packet = money / count),
     * and the display shows money. When false, the amount is per packet and the display shows
     * money * count. Flipped by clicks on mTvMoneyType.
     */
    public boolean mIsVisible = true;
    /**
     * 红包金额布局
     */
    @BindView(R.id.money_amount_layout)
    View mMoneyLayout;

    /**
     * 弹层布局和内容
     */
    @BindView(R.id.pop_layout)
    View mPopViewLayout;
    @BindView(R.id.tv_popup_msg)
    TextView mTvPopMsg;

    String mDefaultMoneyAmount = "";
    String mDefaultMoneyCount = "";

    /**
     * 红包金额的限制设置
     */
    public double mMinLimit = 0.01f; // 1分钱初始
    /**
     * 1000f converts to exactly 1000.0, so shares up to and including 1000 pass the > comparison.
     */
    public double mSingleLimit = 1000f; // 单个红包初始限制是1000

    @BindView(R.id.btn_group_put_money)
    Button createHong;

    @BindView(R.id.tv_group_count)
    TextView mTvGroupCount; // 群人数
    @BindView(R.id.tv_money_unit)
    TextView mTvAmountUnit; // 金额单位
    @BindView(R.id.tv_total_money)
    TextView mTvAmount; // 红包金额提示文案
    @BindView(R.id.tv_count_unit)
    TextView mTvCountUnit; // 红包个数单位
    @BindView(R.id.tv_money_count)
    TextView mTvCount; // 红包个数提示文案

    /**
     * Binds the views, reads the receiver, wires all listeners, then seeds the count and amount
     * fields. Seeding comes last so the watchers are already attached and validate the defaults.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red);
        ButterKnife.bind(this);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        // An intent with no extras makes getExtras() return null, so this throws and lands in the
        // catch. A null "user" value ends the same way, with a toast and finish.
        try {
            theUser = (User) getIntent().getExtras().getSerializable("user");
            if (theUser == null) {
                Timber.w("没有用户信息");
                Toast.makeText(this, "没有用户信息", Toast.LENGTH_SHORT).show();
                finish();
                // The return matters: later code dereferences theUser for the title and for the
                // order.
                return;
            }
        } catch (Exception missingUser) {
            Timber.w("没有用户信息");
            Toast.makeText(this, "没有用户信息", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }


        // The member-count label is filled with a fixed "10".
        String count = String.format(getResources().getString(R.string.group_member_count), "10");
        mTvGroupCount.setText(count);
        // The button starts disabled. Only the in-range branches of the two watchers call
        // enableButton(true).
        enableButton(false);
        // Each of the first three tags copies its own label into the greeting, then sets the count
        // to 1 and the amount to a fixed value. The count is set first, so the amount watcher
        // already sees a count of 1 when it validates the new amount.
        tig_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                greetingTitle.getText().clear();
                greetingTitle.setText(tig_1.getText());
                sliceCount.setText(default_mEtMoneyCount);
                moneyAmount.setText("5");
            }
        });
        tig_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                greetingTitle.getText().clear();
                greetingTitle.setText(tig_2.getText());
                sliceCount.setText(default_mEtMoneyCount);
                moneyAmount.setText("15");
            }
        });
        tig_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                greetingTitle.getText().clear();
                greetingTitle.setText(tig_3.getText());
                sliceCount.setText(default_mEtMoneyCount);
                moneyAmount.setText("20");
            }
        });
        // The fourth tag keeps count 1 but empties the amount. That runs the empty branch of the
        // amount watcher, which shows zero, disables the button and hides the popup. Focus then
        // moves to the amount field for typing.
        tig_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                greetingTitle.setText(tig_4.getText());
                sliceCount.setText(default_mEtMoneyCount);
                moneyAmount.getText().clear();
                moneyAmount.requestFocus();
            }
        });
        /**
         * 红包显示或隐藏事件监听
         */
        mTvMoneyType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTvMoneyType.setEnabled(false);
                mIsVisible = !mIsVisible;
                Log.d("jn_test", String.valueOf(mIsVisible));
                //切换文案
                if (mIsVisible) {
                    mTvVisibleIcon.setVisibility(View.GONE);
                    mTvMoneyTypeInfo.setText(getString(R.string.group_rule_tips_unvisible));
                    mTvMoneyType.setText(getString(R.string.group_change_visible));
                } else {
                    mTvMoneyTypeInfo.setText(getString(R.string.group_rule_tips_visible));
                    mTvMoneyType.setText(getString(R.string.group_change_unvisible));
                    // The icon is visible only in per-packet mode (mIsVisible false).
                    mTvVisibleIcon.setVisibility(View.VISIBLE);
                }
                mTvMoneyType.setEnabled(true);

            }
        });

        /**
         * 初始化默认红包金额为0.00元
         */
        mTvMoneyAmount.setText(getString(R.string.rb_str_amount_zero));
        /**
         * 监听金额edittext焦点，检查输入的金额在限定范围内
         */
        moneyAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String moneyAmount_in = moneyAmount.getText().toString(); // 获取输入金额
                    if (!TextUtils.isEmpty(moneyAmount_in)) {
                        // A lone "." would make Double.valueOf throw, so it is caught before
                        // parsing.
                        if (moneyAmount_in.length() == 1 && moneyAmount_in.indexOf(".") == 0) {
                            setAmountRedColor();
                            showErrorMsg(getString(R.string.input_money_error));
                        } else {
                            try {
                                if (Double.valueOf(moneyAmount_in) == 0) {
                                    setAmountRedColor();
                                    showErrorMsg(getString(R.string.input_money_error));
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        /**
         * 监听金额edittext输入内容改变，处理按钮状态，
         * 一个红包最多两位小数，逻辑较多，请注意！
         */
        moneyAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                updateLimit();
                resetColorStatus(RedActivity.this);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A leading dot such as ".5" is rejected. So is a multi-digit amount with a
                // leading zero and no dot, such as "05", while "0.5" passes on to the later
                // checks.
                if (s.length() >= 1 && s.toString().startsWith(".")) {
                    setAmountRedColor();
                    showErrorMsg(getString(R.string.input_money_error));
                } else if (s.length() > 1 && s.toString().indexOf(".") == -1 && s.toString().startsWith("0")) {
                    setAmountRedColor();
                    showErrorMsg(getString(R.string.input_money_error));
                } else {
                    // An empty amount is not an error: it shows zero and just disables sending.
                    if (s.length() == 0) {
                        mTvMoneyAmount.setText(getString(R.string.rb_str_amount_zero));
                        enableButton(false);
                        hideErrorMsg();
                    } else {
                        if (s.length() == 1 && s.toString().indexOf(".") == 0) {
                            enableButton(false);
                            hideErrorMsg();
                        } else {
                            try {
                                double money = Double.valueOf(s.toString()); // 金额

                                int moneyCount; // 个数
                                // An empty count counts as 0, so the zero-count error shows while
                                // the ￥ display still reflects the typed amount.
                                if (TextUtils.isEmpty(sliceCount.getText().toString().trim())) {
                                    moneyCount = Integer.valueOf("0");
                                } else {
                                    moneyCount = Integer.valueOf(sliceCount.getText().toString().trim());
                                }
                                if (moneyCount == 0) {
                                    setCountRedColor();
                                    mTvMoneyAmount.setText(String.format(getString(R.string.detail_money_sign), doubleNumberFormat(money)));
                                    showErrorMsg(getString(R.string.tip_money_count_zero));
                                } else {
                                    hideErrorMsg();
                                    // More than 100 packets is an error, but the display is still
                                    // updated for the current mode.
                                    if (moneyCount > 100) { // 个数限制为100个
                                        if (mIsVisible) {
                                            mTvMoneyAmount.setText(String.format("￥%s", doubleNumberFormat(money)));
                                        } else {
                                            mTvMoneyAmount.setText(String.format("￥%s", doubleNumberFormat(money * moneyCount)));
                                        }

                                        setCountRedColor();
                                        showErrorMsg(String.format(getString(R.string.tip_money_count_limit), "100"));
                                    } else {
                                        int posDot = s.toString().indexOf(".");

                                        // Handles inputs that parse to zero. With a dot, only
                                        // exactly two zero decimals is an error: "0.00" splits to
                                        // ["0","00"] and is flagged. "0." splits to ["0"] because
                                        // split drops trailing empty strings, and "0.0" gives
                                        // ["0","0"]; both only disable sending, since the user may
                                        // still be typing.
                                        if (money == 0) {
                                            if (posDot >= 0) {
                                                if (s.length() >= 2) {
                                                    String[] st = s.toString().split("\\.");
                                                    if (st.length == 2 && st[1].equals("00")) {
                                                        setAmountRedColor();
                                                        showErrorMsg(getString(R.string.input_money_error));
                                                    } else {
                                                        enableButton(false);
                                                    }
                                                }
                                                mTvMoneyAmount.setText(getString(R.string.rb_str_amount_zero));
                                            } else {
                                                // Reached by a plain "0" here, where
                                                // getStartZeroNumber returns its length of 1, so
                                                // zero is shown and sending is disabled.
                                                if (getStartZeroNumber(s.toString()) < 9) {
                                                    mTvMoneyAmount.setText(getString(R.string.rb_str_amount_zero));
                                                    enableButton(false);
                                                }
                                            }
                                        } else if (posDot < 0 && s.toString().startsWith("0") && money >= 1 && getStartZeroNumber(s.toString()) == 9) {
                                            // 以0开头、无小数点且前导零为9个时不作处理
                                        } else {
                                            String minLimit;
                                            double perMoney;
                                            // Worked example: amount 10 with count 3. Visible mode
                                            // gives a per-packet share of 3.333…, which is in
                                            // range, and the display shows ￥10.00. Hidden mode
                                            // tests 10 per packet and displays 10 * 3 = ￥30.00.
                                            if (mIsVisible) {
                                                perMoney = money / moneyCount;
                                            } else {
                                                perMoney = money;
                                            }
                                            // Example: 0.02 split over 3 gives 0.00667, which is
                                            // below the minimum, so the amount turns red.
                                            if (perMoney < mMinLimit) { // 小于最小值0.01元
                                                setAmountRedColor();
                                                minLimit = String.format(getString(R.string.input_money_limited_minimum), getNumberLimit(0.01));
                                                showErrorMsg(minLimit);
                                            } else if (perMoney > mSingleLimit) { // 超过上限
                                                setAmountRedColor();
                                                if (mIsVisible) {
                                                    mTvMoneyAmount.setText(String.format("￥%s", doubleNumberFormat(money)));
                                                } else {
                                                    mTvMoneyAmount.setText(String.format("￥%s", doubleNumberFormat(money * moneyCount)));
                                                }
                                                String limit = String.format(getString(R.string.input_money_limited), getNumberLimit(mSingleLimit));
                                                showErrorMsg(limit);
                                            } else {
                                                if (!TextUtils.isEmpty(sliceCount.getText().toString())) {
                                                    enableButton(true);
                                                }
                                                if (mIsVisible) {
                                                    mTvMoneyAmount.setText(String.format("￥%s", doubleNumberFormat(money)));
                                                } else {
                                                    mTvMoneyAmount.setText(String.format("￥%s", doubleNumberFormat(money * moneyCount)));
                                                }

                                                hideErrorMsg();
                                            }
                                        }
                                    }
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String temp = s.toString();
                int posDot = temp.indexOf(".");
                if (posDot < 0) { // 没有小数点
                    if (temp.length() - 1 > 8) { // 整数最多9位数
                        s.delete(9, 10);
                    }
                    return;
                }
                if (temp.length() - posDot - 1 > 2) { // 小数点后面最多2位小数
                    s.delete(posDot + 3, posDot + 4);
                }


            }
        });
        /**
         * 监听红包个数Edittext输入内容的改变
         */
        sliceCount.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                updateLimit();
                resetColorStatus(RedActivity.this);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A multi-digit count with a leading zero, such as "01", is rejected.
                if (s.length() > 1 && s.toString().startsWith("0")) { // 开头不可以为01
                    setCountRedColor();
                    showErrorMsg(getString(R.string.input_redbag_error));
                } else {
                    // Unlike an empty amount, an empty count is flagged red at once, and that also
                    // disables the button.
                    if (s.length() == 0) { // 输入为空时
                        setCountRedColor();
                        showErrorMsg(getString(R.string.tip_money_count_zero));
                    } else {
                        try {
                            // 金额
                            double money;
                            // An empty amount counts as 0, so the count can be checked alone. With
                            // zero money the count watcher only disables sending.
                            if (TextUtils.isEmpty(moneyAmount.getText().toString().trim())) {
                                money = Double.valueOf("0");
                            } else {
                                money = Double.valueOf(moneyAmount.getText().toString().trim());
                            }
                            // 个数
                            mMoneyCount = Integer.valueOf(TextUtils.isEmpty(s.toString().trim()) ? "0" : s.toString().trim());
                            if (mMoneyCount == 0) {
                                setCountRedColor();
                                showErrorMsg(getString(R.string.tip_money_count_zero));
                            } else {
                                hideErrorMsg();
                                if (mMoneyCount > 100) { // 限制100个，超出
                                    setCountRedColor();
                                    showErrorMsg(String.format(getString(R.string.tip_money_count_limit), "100"));
                                } else {
                                    if (money == 0) {
                                        enableButton(false);
                                    } else {
                                        String minLimit;
                                        double perMoney;
                                        if (mIsVisible) {
                                            // Example: amount 5 over count 600 is stopped by the
                                            // 100 limit above. Amount 0.5 over count 60 gives
                                            // 0.0083, which turns the amount red as below the
                                            // minimum.
                                            perMoney = money / mMoneyCount;
                                        } else {
                                            perMoney = money;
                                        }
                                        if (perMoney < mMinLimit) { // 小于最小值0.01元
                                            setAmountRedColor();
                                            minLimit = String.format(getString(R.string.input_money_limited_minimum), getNumberLimit(0.01));
                                            showErrorMsg(minLimit);
                                        } else if (perMoney > mSingleLimit) { // 超过上限
                                            setAmountRedColor();
                                            if (mIsVisible) {
                                                mTvMoneyAmount.setText(String.format("￥%s", doubleNumberFormat(money)));
                                            } else {
                                                mTvMoneyAmount.setText(String.format("￥%s", doubleNumberFormat(money * mMoneyCount)));
                                            }
                                            String limit = String.format(getString(R.string.input_money_limited), getNumberLimit(mSingleLimit));
                                            showErrorMsg(limit);
                                        } else {
                                            if (!TextUtils.isEmpty(moneyAmount.getText().toString())) {
                                                enableButton(true);
                                            }
                                            if (mIsVisible) {
                                                mTvMoneyAmount.setText(String.format("￥%s", doubleNumberFormat(money)));
                                            } else {
                                                mTvMoneyAmount.setText(String.format("￥%s", doubleNumberFormat(money * mMoneyCount)));
                                            }

                                            hideErrorMsg();
                                        }
                                    }
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // Runs only after the receiver check above, since it reads theUser.name.
        setTitle("发红包到" + theUser.name);
        /**
         * 默认初始化红包个数为1个，金额为0.01元
         */
        sliceCount.setText("1");
        // Set after the count of 1, so the amount watcher sees 0.01 / 1 = 0.01. That clears the
        // minimum, the count field is non-empty, and the button is enabled with ￥0.01 shown.
        moneyAmount.setText("0.01");
        // An empty greeting falls back to the fixed default text. The order is built from the
        // amount text exactly as typed, kind Hong.KIND_PIN and a slice count of 1.
        createHong.setOnClickListener(view -> {
            String t = "恭喜发财，大吉大利";
            if (greetingTitle.getText().toString().length() > 0) {
                t = greetingTitle.getText().toString();
            }
            prepareRed(t, Hong.KIND_PIN, moneyAmount.getText().toString(), 1);
        });

    }

    /**
     * Shows an indeterminate progress dialog, then runs prepare → pay → confirm → save.
     * subscribeOn moves the server calls, payV2 and the database access to an io thread, while the
     * result and error consumers run on the main thread. doAfterTerminate dismisses the dialog on
     * both success and failure.
     */
    public void prepareRed(String greetings, String type, String amount, int slices) {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title("创建红包")
                .progress(true, 0).show();

        // The order carries the receiver's uid. The server response replaces it with its own Hong,
        // whose extra holds the pay order string.
        Hong red = new Hong(greetings, type, amount, slices, theUser.uid);

        GoChat.i.api.prepareRed(GoChat.i.getCurrentUser().token, red)
                .flatMap(it -> {
                    // A non-200 header here or a pay status other than "9000" becomes a
                    // RemoteException. That skips the rest of the chain and reaches the error
                    // consumer, which shows its message, and the activity stays open.
                    if (it.header.status != 200) {
                        throw new Api.RemoteException(it.header.status, "申请发红包失败: " + it.header.comment);
                    }
                    Hong _red = it.body;

                    // let's go to ali
                    PayTask alipay = new PayTask(RedActivity.this);
                    Map<String, String> result = alipay.payV2(_red.extra, true);
                    PayResult payResult = new PayResult(result);
                    Timber.d("ALI BACK====> " + payResult.toString());

                    if (!payResult.getResultStatus().equals("9000")) {
                        // 支付失败
                        throw new Api.RemoteException(500, String.format("支付失败[%s]: %s", payResult.getResultStatus(), payResult.getMemo()));
                    } else {

                        // 支付成功
                        _red.extra = payResult.getResult();

                        return GoChat.i.api.confirmRed(GoChat.i.getCurrentUser().token, _red);
                    }

                })
                .flatMap(it -> {
                    Single<Message> pp;
                    if (it.header.status == 200) {
                        Message mesg = it.body;
                        mesg.state = Message.STATE_UNREAD;
                        mesg.sessionId = mesg.toId;
                        mesg.name = GoChat.i.getCurrentUser().name;
                        mesg.icon = GoChat.i.getCurrentUser().icon;
                        mesg.saveSendMessage();
                        Message savedMessage = GoChat.i.getDb().messageDao().get(mesg.sid, mesg.fromId);
                        Timber.d("xxxxxxxxxxxxxxxxxxxxxxxxxx => " + savedMessage.toDebugString());
                        pp = Single.just(mesg);
                    } else {
                        // A non-200 confirm becomes an error Single, so it reaches the same error
                        // consumer as the earlier failures.
                        pp = Single.error(new Api.RemoteException(it.header.status, it.header.comment));
                    }
                    return pp;
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(() -> {
                    dialog.dismiss();

                })
                .subscribe(mesg -> {
                            Intent i = new Intent();
                            Bundle b = new Bundle();
                            b.putSerializable("message", mesg);
                            i.putExtras(b);
                            setResult(Activity.RESULT_OK, i);
                            finish();
                        }
                        , e -> {
                            e.printStackTrace();
                            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
            case android.R.id.home:
                // app icon in action bar clicked
                finish();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Entry point for callers: puts the receiver under "user", the key onCreate reads, and starts
     * the screen for a result with REQ_DIST_RED_CODE.
     */
    public static void distRed(Activity activity, User receiver) {

        Intent i = new Intent();
        i.setClass(activity, RedActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("user", receiver);
        i.putExtras(b);

        activity.startActivityForResult(i, REQ_DIST_RED_CODE);

    }

    /**
     * 按钮初始不可点击<br>
     * 根据条件动态改变按钮是否可点击状态
     *
     * @param isEnable true可点击、false不可点击
     */
    private void enableButton(boolean isEnable) {
        // Looks the button up by the same id that createHong is bound to, so both refer to the
        // same view.
        Button mBtnPutMoney = findViewById(R.id.btn_group_put_money);
        mBtnPutMoney.setEnabled(isEnable);
    }

    /**
     * 红包金额错误状态，红包金额和红包单位设置为红色
     */
    private void setAmountRedColor() {
        // Every red error state disables sending first, so a flagged field can never leave the
        // button enabled.
        enableButton(false);
        moneyAmount.setTextColor(ContextCompat.getColor(RedActivity.this, R.color.rb_money_red_light)); // 设置红包金额为红色状态
        mTvAmount.setTextColor(ContextCompat.getColor(RedActivity.this, R.color.rb_money_red_light)); // 设置红包提示文案为红色状态
        mTvAmountUnit.setTextColor(ContextCompat.getColor(RedActivity.this, R.color.rb_money_red_light)); // 设置红包提示文案的单位为红色状态
    }

    /**
     * 红包个数错误状态，红包个数和红包单位设置为红色
     */
    private void setCountRedColor() {
        enableButton(false);
        sliceCount.setTextColor(ContextCompat.getColor(RedActivity.this, R.color.rb_money_red_light)); // 设置红包个数为红色
        mTvCount.setTextColor(ContextCompat.getColor(RedActivity.this, R.color.rb_money_red_light)); // 设置红包个数文案为红色
        mTvCountUnit.setTextColor(ContextCompat.getColor(RedActivity.this, R.color.rb_money_red_light)); // 设置红包个数单位为红色
    }

    /**
     * 显示和更新错误弹层文案
     */
    private void showErrorMsg(String errorMsg) {
        // There is a single popup, so the last message shown replaces any earlier one.
        mPopViewLayout.setVisibility(View.VISIBLE);
        mTvPopMsg.setText(errorMsg);
    }

    /**
     * 隐藏错误弹层
     */
    private void hideErrorMsg() {
        mPopViewLayout.setVisibility(View.GONE);
    }

    /**
     * 格式化double
     */
    public String doubleNumberFormat(double number) {
        DecimalFormat df = new DecimalFormat("###########0.00"); //保留两位小数
        // FLOOR truncates instead of rounding, so 1.239 shows as 1.23 and 0.005 as 0.00. The
        // pattern always prints at least one integer digit and two decimals. The value is first
        // rounded to 8 decimals, so a product such as 0.7 * 3 (2.0999999999999996) shows 2.10.
        df.setRoundingMode(RoundingMode.FLOOR); //不四舍五入
        return df.format(BigDecimal.valueOf(number).setScale(8, RoundingMode.HALF_UP));
    }

    /**
     * 判断金额前面几个零
     */
    public int getStartZeroNumber(String num) {
        if (Double.valueOf(num) == 0) {
            return num.length();
        } else {
            return num.length() - String.valueOf(Integer.parseInt(num)).length();
        }
    }

    /**
     * 限额转为字符串，大于等于1时只保留整数部分
     */
    public String getNumberLimit(double number) {
        // Example: 1000.0 becomes "1000.0" and is cut to "1000". 0.01 is below 1 and stays "0.01".
        String numberLimit = String.valueOf(number);
        if (number >= 1) {
            int singleLimitPosDot = numberLimit.indexOf("."); // 小数点位置
            if (singleLimitPosDot > 0) { // 只保留小数点前的整数位
                numberLimit = numberLimit.split("\\.")[0];
            }
        }
        return numberLimit;
    }

    /**
     * 更新红包金额的上下限
     */
    public void updateLimit() {
        mSingleLimit = Double.valueOf(mSingleLimit);
        mMinLimit = Double.valueOf(mMinLimit);
    }

    /**
     * 红包错误状态重置，重置红包金额和红包个数的内容颜色
     */
    private void resetColorStatus(Context context) {
        moneyAmount.setTextColor(ContextCompat.getColor(context, R.color.rb_text_black)); // 设置红包金额状态
        sliceCount.setTextColor(ContextCompat.getColor(context, R.color.rb_text_black)); // 设置红包个数颜色状态
        mTvAmount.setTextColor(ContextCompat.getColor(context, R.color.rb_text_black)); // 设置金额提示文案颜色状态
        mTvAmountUnit.setTextColor(ContextCompat.getColor(context, R.color.rb_text_black)); // 设置金额提示文案单位颜色状态
        mTvCount.setTextColor(ContextCompat.getColor(context, R.color.rb_text_black)); // 设置红包个数文案颜色状态
        mTvCountUnit.setTextColor(ContextCompat.getColor(context, R.color.rb_text_black)); // 设置红包个数文案单位颜色状态
    }

}
