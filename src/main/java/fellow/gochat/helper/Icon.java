/*
 * Static helpers appending "_xs.jpg", "_s.jpg" or "_n.jpg" to an icon URL, then Util.ensureUrl;
 * null stays null.
 */
package fellow.gochat.helper;

public interface Icon {

    static String xs(String url) {
        return url == null ? null : Util.ensureUrl(url + "_xs.jpg");
    }

    static String s(String url) {
        return url == null ? null : Util.ensureUrl(url + "_s.jpg");
    }

    static String n(String url) {
        return url == null ? null : Util.ensureUrl(url + "_n.jpg");
    }
}
