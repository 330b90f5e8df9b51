package fellow.gochat.helper;

import fellow.gochat.GoChat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Util {

    /**
     * A server path such as "/assets/u/1_s.jpg" gets the server address in front; a full URL is
     * returned as it is.
     */
    public static String ensureUrl(String url) {
        if (url != null && url.startsWith("/")) {
            return GoChat.httpBase() + url;
        }
        return url;
    }

    /**
     * A time in ms for display: "HH:mm" today, "MM-dd HH:mm" earlier this year, else
     * "yyyy-MM-dd HH:mm".
     */
    public static String humanTime(long ts) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(ts);
        String pattern = "yyyy-MM-dd HH:mm";
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            pattern = now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR) ? "HH:mm" : "MM-dd HH:mm";
        }
        return new SimpleDateFormat(pattern).format(new Date(ts));
    }

    /**
     * The month of a time in ms, as "yyyy-MM" (e.g. "2019-03").
     */
    public static String month(long ts) {
        return new SimpleDateFormat("yyyy-MM").format(new Date(ts));
    }
}
