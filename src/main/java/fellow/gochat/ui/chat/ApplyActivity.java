/*
 * Shows a static notice screen; other screens open it through apply.
 */
package fellow.gochat.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import fellow.gochat.R;

/**
 * Tells the user that joining waits for the group owner's approval.
 */
public class ApplyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply);
    }

    /**
     * Starts this screen from the given activity with an explicit intent that carries no extras,
     * so onCreate needs no input.
     */
    public static void apply(Activity activity) {
        Intent i = new Intent();
        i.setClass(activity, ApplyActivity.class);
        activity.startActivity(i);
    }
}
