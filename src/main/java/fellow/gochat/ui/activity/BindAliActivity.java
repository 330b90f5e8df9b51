package fellow.gochat.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import fellow.gochat.R;

/**
 * Tells the user that an Alipay account must be bound before red packets can be opened.
 */
public class BindAliActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_ali);
    }
}
