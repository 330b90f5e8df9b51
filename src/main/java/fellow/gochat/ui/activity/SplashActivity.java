/*
 * Entry screen that first asks for storage, phone-state and coarse-location permissions, then
 * checks a locally saved token with the server. Success stores the returned user as current and
 * routes by the launching intent: ACTION_MAIN opens the main screen, anything else is read as a
 * link. A missing user, a non-200 reply or a 403 opens login instead. Network work runs on the io
 * scheduler and results come back on the main thread.
 */
package fellow.gochat.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.SettingService;

import fellow.gochat.Api;
import fellow.gochat.GoChat;
import fellow.gochat.model.SignedInUser;
import fellow.gochat.model.User;
import fellow.gochat.ui.chat.ApplyActivity;
import fellow.gochat.ui.chat.ChatActivity;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import retrofit2.HttpException;

import timber.log.Timber;

public class SplashActivity extends Activity {
    static final String TAG = "SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only onGranted leads on to checkToken. On any denial the splash stays without routing,
        // and only permissions marked as always denied open the permission settings.
        AndPermission.with(this)
        .permission(Permission.WRITE_EXTERNAL_STORAGE, Permission.READ_EXTERNAL_STORAGE, Permission.READ_PHONE_STATE, Permission.ACCESS_COARSE_LOCATION)
        .onGranted(permissions -> checkToken())
        .onDenied(permissions -> {
            if (AndPermission.hasAlwaysDeniedPermission(this, permissions)) {
                SettingService settingService = AndPermission.permissionSetting(this);
                settingService.execute();
                settingService.cancel();
            }
        })
        .start();
    }

    private void checkToken() {
        // A null result means there is no saved session, so login opens without any network call.
        SignedInUser signed = SignedInUser.localLoad(this);
        if (signed == null) {
            tryLogin();
        }else {
            Single<Api.Response<SignedInUser>> query = GoChat.i.api.me(signed.token);
            query.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(httpRes -> {
                // The status comes from the response's own header, so an HTTP success whose header
                // status is not 200 still counts as a failed login.
                if (httpRes.header.status == 200) {
                    SignedInUser uu = httpRes.body;
                    GoChat.i.setCurrentUser(uu, true);
                    dispatchIntent();
                } else {
                    Timber.w("登录失败！");
                    tryLogin();
                }
            }, err -> {
                // A 403 means the token was rejected, so the user is sent to login. Any other error
                // (no network, another HTTP status) closes the splash instead of opening login.
                if (err instanceof HttpException && ((HttpException) err).code() == 403) {
                    Toast.makeText(this, "需要登录", Toast.LENGTH_SHORT).show();
                    tryLogin();
                }else {
                    Timber.e("LoginException%s", err.getMessage());
                    Toast.makeText(this, "网络异常，请检查您的网络", Toast.LENGTH_LONG).show();
                    err.printStackTrace();
                    finish();
                }
            });
            }
    }

    private void tryLogin() {
        Intent i = new Intent();
        i.setClass(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK replaces the whole task, so the splash is removed
        // without finish() and back from login cannot return here.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    private void dispatchIntent() {
        if (getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            GoChat.i.openMain(this);
        }else {
            deeplink();
        }
    }

    /**
     * Only the path "/add" is handled. Query "i" and "h" are parsed as longs; a missing or
     * non-numeric value throws and is caught below, where the link is reported and the splash
     * closes.
     */
    private void deeplink() {
        Uri uri = getIntent().getData();
        String path = uri.getPath();
        // The try covers only the work before subscribing, such as parsing. Failures of the join
        // request itself reach the subscriber's error callback instead.
        try {
            if (path.equals("/add")) {
                long gid = Long.parseLong(uri.getQueryParameter("i"));
                long qrHash = Long.parseLong(uri.getQueryParameter("h"));
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("gid", gid);
                    params.put("hash", qrHash);
                    GoChat.i.api.joinGroup(GoChat.i.getCurrentUser().token, params)
                    .subscribeOn(Schedulers.io())
                    .map(httpRes -> {
                        if (httpRes.header.status == 200) {
                            User user = httpRes.body;
                            GoChat.i.getDb().userDao().insert(user);
                            return user;
                        }else if (httpRes.header.status == 302) {
                            return "需要群主确认才能加入，请等待群主审批通过";
                        }
                        throw new Api.RemoteException(httpRes.header.status, httpRes.header.comment);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(obj -> {
                        // The type of the mapped value picks the screen. A User opens a chat with
                        // it, and the string from the 302 case leads to the apply screen.
                        if (obj instanceof User) {
                            ChatActivity.chatWith(this, (User)obj);
                        }else {
                            ApplyActivity.apply(this);
                        }
                        finish();
                    }, err -> {
                        Toast.makeText(this, String.format("加入群失败:%s", err.getMessage()), Toast.LENGTH_SHORT).show();
                        finish();
                    });
            }
        } catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "无效的链接", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
