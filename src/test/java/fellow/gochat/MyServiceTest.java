/*
 * Binds MyService through onBind, sets a listener, and records each count it reports with a
 * nanoTime stamp. It polls for up to 15 seconds until ten counts arrive. It then checks the values
 * are 1 to 10 in order and each came at least 0.95 s after the previous one; the first is measured
 * from just before binding.
 */
package fellow.gochat;

import android.content.Intent;

import fellow.gochat.service.MyService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A bound MyService counts 1 to 10, one a second (takes ten seconds). */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    @Test
    public void boundListenerHearsOneToTenASecondApart() throws Exception {
        MyService service = Robolectric.buildService(MyService.class).create().get();
        List<Integer> counts = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        long start = System.nanoTime();
        ((MyService.MsgEventBinder) service.onBind(new Intent(GoChat.i, MyService.class))).getService()
                .setListener(n -> {
                    // The listener may be called from another thread, so writes and the final
                    // reads both lock on counts.
                    synchronized (counts) {
                        counts.add(n);
                        times.add(System.nanoTime());
                    }
                });
        // The deadline allows five seconds over the expected ten; the loop exits as soon as ten
        // counts are in.
        long end = System.currentTimeMillis() + 15000;
        while (counts.size() < 10 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        synchronized (counts) {
            assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), counts);
            for (int i = 0; i < 10; i++) {
                // 950_000_000 ns is 0.95 s, allowing 50 ms of timing slack under the one-second
                // step.
                assertTrue("count " + (i + 1) + " too early", times.get(i) - (i == 0 ? start : times.get(i - 1)) >= 950_000_000L);
            }
        }
    }
}
