/*
 * Opens StudyActivity without signing in and checks, by reflection, that the private fields btn2
 * to btn4 hold the very views with ids button2 to button4.
 */
package fellow.gochat;

import android.view.View;

import fellow.gochat.ui.activity.StudyActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

/** The study screen opens with its three buttons bound. */
@RunWith(RobolectricTestRunner.class)
public class StudyTest {

    @Test
    public void opensWithThreeButtonsBound() throws Exception {
        StudyActivity study = Robolectric.buildActivity(StudyActivity.class).setup().get();
        int[] ids = {R.id.button2, R.id.button3, R.id.button4};
        for (int i = 0; i < 3; i++) {
            // Index i maps ids[i] to the field named btn(i+2); for example, i = 0 pairs button2
            // with btn2.
            Field f = StudyActivity.class.getDeclaredField("btn" + (i + 2));
            f.setAccessible(true);
            View button = study.findViewById(ids[i]);
            assertNotNull(button);
            assertSame(button, f.get(study));
        }
    }
}
