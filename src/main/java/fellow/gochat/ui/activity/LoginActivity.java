/*
 * Reads an account and password from the form, rejects empty input locally, then posts both to the
 * login API on an IO thread and handles the reply on the main thread. A 200 status in the reply
 * header stores the returned user as current, opens the main screen and closes this one. Any other
 * outcome leaves the form open with a toast.
 */
package fellow.gochat.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.Toast;

import fellow.gochat.GoChat;
import fellow.gochat.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import retrofit2.HttpException;

/**
 * Signs in with an account and a password, then opens the main screen.
 */
public class LoginActivity extends AppCompatActivity {
    EditText account;
    EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        account = findViewById(R.id.account);
        password = findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(v -> login());
    }

    private void login() {
        // The account is trimmed but the password is sent exactly as typed, so spaces in it count.
        String acc = account.getText().toString().trim();
        String pass = password.getText().toString();
        if (acc.length() == 0 || pass.length() == 0) {
            Toast.makeText(this, "请输入账号和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("account", acc);
        params.put("password", pass);
        GoChat.i.api.login(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(httpRes -> {
                    // The HTTP call itself succeeded here, so the server's own status in the body
                    // header decides success.
                    if (httpRes.header.status == 200) {
                        GoChat.i.setCurrentUser(httpRes.body, true);
                        GoChat.i.openMain(this);
                        finish();
                    } else {
                        Toast.makeText(this, String.format("登录失败:%s", httpRes.header.comment), Toast.LENGTH_SHORT).show();
                    }
                }, err -> {
                    // A 403 HTTP response means rejected credentials; every other error, including
                    // no connection, gets the network toast.
                    if (err instanceof HttpException && ((HttpException) err).code() == 403) {
                        Toast.makeText(this, "账号或密码错误", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "网络异常，请检查您的网络", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
