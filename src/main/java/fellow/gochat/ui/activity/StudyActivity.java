/*
 * Shows the activity_study layout and then runs ButterKnife's binding for this activity.
 */
package fellow.gochat.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import butterknife.ButterKnife;

import fellow.gochat.R;

public class StudyActivity extends AppCompatActivity {
    Button btn2;
    Button btn3;
    Button btn4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);
        ButterKnife.bind(this);
    }
}
