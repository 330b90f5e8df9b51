package fellow.gochat.helper;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Plays one audio file at a time through a single MediaPlayer.
 */
public class LCIMAudioHelper {

    public interface AudioFinishCallback {
        void onFinish();
    }

    private static LCIMAudioHelper instance;

    private MediaPlayer player;
    private String audioPath;
    private final List<AudioFinishCallback> finishCallbacks = new ArrayList<>();

    public static synchronized LCIMAudioHelper getInstance() {
        if (instance == null) {
            instance = new LCIMAudioHelper();
        }
        return instance;
    }

    /**
     * Resumes path if it is the paused file, else plays it from the start. Whatever played before
     * counts as finished: its callbacks run and are dropped.
     */
    public void playAudio(String path) {
        notifyFinish();
        if (player != null && path.equals(audioPath)) {
            player.start();
            return;
        }
        if (player == null) {
            player = new MediaPlayer();
            player.setOnCompletionListener(mp -> notifyFinish());
        }
        audioPath = path;
        try {
            player.reset();
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Timber.w(e, "cannot play %s", path);
            audioPath = null;
        }
    }

    public void pausePlayer() {
        if (isPlaying()) {
            player.pause();
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * The file last given to playAudio.
     */
    public String getAudioPath() {
        return audioPath;
    }

    /**
     * Runs once, when the current playback ends or another one starts.
     */
    public void addFinishCallback(AudioFinishCallback callback) {
        finishCallbacks.add(callback);
    }

    private void notifyFinish() {
        List<AudioFinishCallback> callbacks = new ArrayList<>(finishCallbacks);
        finishCallbacks.clear();
        for (AudioFinishCallback callback : callbacks) {
            callback.onFinish();
        }
    }
}
