package fellow.gochat;

import android.app.Application;
import android.arch.persistence.room.Room;
import android.content.Context;
import android.content.Intent;

import fellow.gochat.db.AppDatabase;
import fellow.gochat.model.SignedInUser;
import fellow.gochat.model.UDPMsg;
import fellow.gochat.ui.activity.LoginActivity;
import fellow.gochat.ui.activity.MainActivity;

import java.io.File;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The application: holds the server API, the database and the signed-in user.
 */
public class GoChat extends Application {
    public static GoChat i;

    public Api api;
    private AppDatabase db;
    private SignedInUser currentUser;

    /**
     * The server setting: system properties gochat.http, gochat.udp.host and gochat.udp.port,
     * each defaulting to the production server.
     */
    public static String httpBase() {
        return System.getProperty("gochat.http", "https://server.example:443");
    }

    public static String udpHost() {
        return System.getProperty("gochat.udp.host", "203.0.113.10");
    }

    public static int udpPort() {
        return Integer.getInteger("gochat.udp.port", 9909);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        i = this;
        api = new Retrofit.Builder()
                .baseUrl(httpBase() + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(Api.class);
        // Some screens write their results to the database from the main thread.
        db = Room.databaseBuilder(this, AppDatabase.class, "gochat.db").allowMainThreadQueries().build();
        // Loads the saved user, so a service started before any screen sends as that user.
        getCurrentUser();
    }

    public AppDatabase getDb() {
        return db;
    }

    public SignedInUser getCurrentUser() {
        if (currentUser == null) {
            SignedInUser u = SignedInUser.localLoad(this);
            if (u != null) {
                setCurrentUser(u, false);
            }
        }
        return currentUser;
    }

    public void setCurrentUser(SignedInUser user, boolean save) {
        currentUser = user;
        UDPMsg.myFrom = user.uid;
        UDPMsg.myToken = user.token;
        if (save) {
            user.writePref(this);
            db.userDao().insert(user);
        }
    }

    /**
     * Signs out locally and opens login in a new task.
     */
    public void reset() {
        SignedInUser.clearPref(this);
        currentUser = null;
        UDPMsg.myFrom = 0;
        UDPMsg.myToken = null;
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void openMain(Context ctx) {
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(intent);
    }

    /**
     * The folder for assets of one type (a content type such as UDPMsg.CT_VOICE_03, or one of
     * ImageContent's negative picture codes) and day, created if needed.
     */
    public File getAssetPath(int type, String day) {
        File folder = new File(getFilesDir(), String.format("assets/%s/%s", type, day));
        folder.mkdirs();
        return folder;
    }
}
