/*
 * Turns touch events into one MediaRecorder session per press. Down prepares and starts a recorder
 * writing to a fresh temp file; up or cancel stops and releases it and hands the file path and
 * held time to the listener. The recorder field doubles as the recording flag, so after a failed
 * start the matching stop does nothing.
 */
package fellow.gochat.ui.view;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

/**
 * Hold to record: pressing starts an AMR recording into a new file in the cache folder, releasing
 * stops it and reports the file with the whole seconds it was held.
 */
public class LCIMRecordButton extends Button {

    public interface RecordEventListener {
        void onFinishedRecord(String audioPath, int secs);

        void onStartRecord();
    }

    private RecordEventListener listener;
    private MediaRecorder recorder;
    private File file;

    public LCIMRecordButton(Context context) {
        super(context);
    }

    public LCIMRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecordEventListener(RecordEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is still passed to Button for its pressed state; returning true keeps the
        // following up events coming.
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startRecord();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Held time from down to this event, cut to whole seconds: 1999 ms gives 1, and
                // anything under 1000 ms gives 0.
                stopRecord((int) ((event.getEventTime() - event.getDownTime()) / 1000));
                break;
        }
        return true;
    }

    private void startRecord() {
        try {
            file = File.createTempFile("record", ".amr", getContext().getCacheDir());
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Timber.w(e, "cannot record");
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            return;
        }
        if (listener != null) {
            listener.onStartRecord();
        }
    }

    private void stopRecord(int secs) {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Thrown when nothing was recorded yet, e.g. on a very short press.
            Timber.w(e, "empty recording");
        }
        // Released whether or not stop succeeded; the listener still gets the path and seconds.
        recorder.release();
        recorder = null;
        if (listener != null) {
            listener.onFinishedRecord(file.getAbsolutePath(), secs);
        }
    }
}
