/*
 * Stand-in for the chat server the app talks to, which can't be had here: its HTTP API (the paths
 * of the app's Retrofit Api interface, token in the "token" header, every answer
 * {"header":{"status","comment"},"body"}) and its UDP message relay (the 43-byte UDPMsg wire
 * format). Written from the app's callers, it keeps everything in memory, computes every answer from
 * what the clients sent, and listens on 127.0.0.1 only. Accounts come from a properties file (see
 * stubs/server/accounts.properties). It shares no code with the app and uses no Android classes;
 * Gson is its only library.
 *
 * Sessions: every conversation (a pair of users, or a group) numbers its messages 1, 2, 3...: that is
 * a session's seq. A user's c_seq is the highest seq they have read: set when they send a message
 * and when sync hands it to them (a confirmed UDP delivery is not yet read); cnt = seq - c_seq.
 * Files are served from /assets/: a part named xs, s or n is stored as KEY_xs.jpg etc. and `url` (or
 * the avatar icon) is the absolute http://127.0.0.1:PORT/assets/KEY; any other file part is stored as
 * KEY_FILENAME and `url` is its whole absolute URL.
 *
 * Start: java -cp GSON_JAR stubs/server/java/chatserver/ChatServer.java ACCOUNTS [HTTP_PORT] [UDP_PORT]
 */
package chatserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer {
    static final int MAX_SENDS = 5; // a relayed message is sent once and resent every second until confirmed

    static class Account {
        long uid, qrHash, ownerId;
        String name, password, type, icon, ucode = "", ali;
        int openUp, searchable = 1;
        Set<Long> members = new LinkedHashSet<>();
    }

    static class Msg {
        long sid, seq, from, to, cid;
        int ctype;
        String body;
        boolean group;
    }

    static class Red {
        int id, slices, state, cents;
        long uid, toId, cid, paidAt;
        String title, kind, amount, orderNo;
        List<long[]> trades = new ArrayList<>(); // {ts, uid, cents}
    }

    static class Pending {
        long uid;
        Msg msg;
        int sends;
    }

    static class Reply {
        int status;
        String comment;
        JsonElement body;
    }

    private final Gson gson = new Gson();
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, List<Msg>> convs = new HashMap<>();
    private final Map<String, Long> cseqs = new HashMap<>();              // "uid:conv" -> seen seq
    private final Map<String, Msg> byCid = new HashMap<>();               // "from:cid" -> message
    private final Map<Integer, Red> reds = new LinkedHashMap<>();
    private final Map<Long, SocketAddress> addrOf = new HashMap<>();
    private final Map<SocketAddress, String> tokenAt = new HashMap<>();
    private final Map<String, Pending> pending = new LinkedHashMap<>();   // "to:from:cid"
    private long lastSid;
    private int assetCount;
    private HttpServer http;
    private DatagramSocket udp;
    private ScheduledExecutorService timer;
    private File assets;

    /**
     * Lines: user.UID=name,password and group.GID=name,qr_hash,open_up,owner uid,member uids (spaces).
     */
    public ChatServer(File accountsFile) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(accountsFile), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        for (String k : p.stringPropertyNames()) {
            String[] v = p.getProperty(k).split(",");
            Account a = new Account();
            a.uid = Long.parseLong(k.substring(k.indexOf('.') + 1));
            a.name = v[0].trim();
            if (k.startsWith("user.")) {
                a.type = "user";
                a.password = v[1].trim();
            } else if (k.startsWith("group.")) {
                a.type = "group";
                a.qrHash = Long.parseLong(v[1].trim());
                a.openUp = Integer.parseInt(v[2].trim());
                a.ownerId = Long.parseLong(v[3].trim());
                for (String m : v[4].trim().split("\\s+")) a.members.add(Long.parseLong(m));
            } else {
                continue;
            }
            accounts.put(a.uid, a);
        }
    }

    public void start(int httpPort, int udpPort) throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        assets = Files.createTempDirectory("chatserver").toFile();
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        udp = new DatagramSocket(new InetSocketAddress(lo, udpPort));
        Thread t = new Thread(this::receiveLoop, "chatserver-udp");
        t.setDaemon(true);
        t.start();
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread th = new Thread(r, "chatserver-resend");
            th.setDaemon(true);
            return th;
        });
        timer.scheduleAtFixedRate(this::resend, 1, 1, TimeUnit.SECONDS);
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getUdpPort() {
        return udp.getLocalPort();
    }

    public void stop() {
        http.stop(0);
        udp.close();
        timer.shutdownNow();
        File[] files = assets.listFiles();
        if (files != null) for (File f : files) f.delete();
        assets.delete();
    }

    public static void main(String[] args) throws IOException {
        ChatServer s = new ChatServer(new File(args.length > 0 ? args[0] : "stubs/server/accounts.properties"));
        s.start(args.length > 1 ? Integer.parseInt(args[1]) : 0, args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("chat server: http 127.0.0.1:" + s.getHttpPort() + " udp 127.0.0.1:" + s.getUdpPort());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] in = readAll(ex.getRequestBody());
            if (path.startsWith("/assets/")) {
                String name = path.substring(8);
                File f = new File(assets, name);
                if (name.contains("/") || name.contains("..") || !f.isFile()) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] data = Files.readAllBytes(f.toPath());
                ex.sendResponseHeaders(200, data.length);
                ex.getResponseBody().write(data);
                return;
            }
            Reply r;
            synchronized (this) {
                try {
                    r = route(path, ex.getRequestHeaders().getFirst("token"),
                            ex.getRequestHeaders().getFirst("Content-Type"), in);
                } catch (Exception e) {
                    r = err(500, String.valueOf(e));
                }
            }
            if (r == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            JsonObject header = new JsonObject();
            header.addProperty("status", r.status);
            header.addProperty("comment", r.comment);
            JsonObject env = new JsonObject();
            env.add("header", header);
            env.add("body", r.body);
            byte[] out = gson.toJson(env).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(r.status == 403 ? 403 : 200, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private Reply route(String path, String token, String contentType, byte[] in) throws IOException {
        if (path.equals("/login")) return login(json(in));
        Long me = token == null ? null : tokens.get(token);
        if (me == null) return err(403, "token无效，请重新登录");
        Account acc = accounts.get(me);
        switch (path) {
            case "/me":
                return ok(signed(acc, token));
            case "/logout":
                tokens.remove(token);
                return ok(null);
            case "/users/query": {
                Account a = accounts.get(num(json(in), "uid"));
                return a == null ? err(404, "没有这个用户") : ok(userJson(a));
            }
            case "/users/config":
                return upConfig(me, json(in));
            case "/users/avatar": {
                String url = saveFiles(multipart(contentType, in));
                if (url == null) return err(400, "没有头像文件");
                acc.icon = url;
                return ok(signed(acc, token));
            }
            case "/groups/join":
                return joinGroup(me, json(in));
            case "/sessions/query": {
                List<JsonObject> list = new ArrayList<>();
                for (Account a : accounts.values()) {
                    boolean mine = a.uid != me && (!"group".equals(a.type) || a.members.contains(me));
                    JsonObject se = mine ? sessionJson(me, a.uid) : null;
                    if (se != null) list.add(se);
                }
                list.sort((x, y) -> Long.compare(y.get("time").getAsLong(), x.get("time").getAsLong()));
                return ok(gson.toJsonTree(list));
            }
            case "/sessions/single": {
                JsonArray list = new JsonArray();
                JsonObject se = sessionJson(me, num(json(in), "session_id"));
                if (se != null) list.add(se);
                return ok(list);
            }
            case "/messages/sync":
                return sync(me, json(in));
            case "/messages/send":
                return sendx(me, multipart(contentType, in));
            case "/red/prepare":
                return prepareRed(acc, json(in));
            case "/red/confirm": {
                Red r = reds.get((int) num(json(in), "id"));
                if (r == null || r.uid != me) return err(404, "没有这个红包");
                if (r.state == 0) {
                    r.state = 100;
                    r.paidAt = System.currentTimeMillis();
                }
                Msg m = store(me, r.toId, 10, r.cid != 0 ? r.cid : r.paidAt, gson.toJson(redJson(r)));
                return ok(msgJson(m, me));
            }
            case "/red/pre_unseal": {
                Red r = reds.get((int) num(json(in), "long1"));
                if (r == null || r.state == 0) return err(404, "没有这个红包");
                JsonObject h = redJson(r);
                if (acc.ali != null) return ok(h);
                // This auth info has no app_id, pid, sign_type or sign, which Alipay's app
                // authorisation string carries. Here it goes only to AuthTask.authV2, which
                // ignores its authInfo argument and answers from its static result or with "6001".
                h.addProperty("extra", "apiname=com.alipay.account.auth&method=alipay.open.auth.sdk.code.get&target_id=" + me);
                Reply rep = err(302, "需要先绑定支付宝账号才能领取红包");
                rep.body = h;
                return rep;
            }
            case "/red/bind_ali": {
                JsonObject c = json(in);
                String ali = str(c, "extra2");
                if (ali == null || ali.isEmpty()) return err(400, "没有支付宝用户号");
                acc.ali = ali;
                return ok(c);
            }
            case "/red/unseal":
                return unseal(acc, json(in));
            case "/red/detail": {
                Red r = reds.get((int) num(json(in), "id"));
                return r == null ? err(404, "没有这个红包") : ok(redJson(r));
            }
            case "/red/trades":
                return trades(me, json(in));
            default:
                return null;
        }
    }

    private Reply login(JsonObject p) {
        String account = str(p, "account"), password = str(p, "password");
        for (Account a : accounts.values()) {
            if ("user".equals(a.type) && (String.valueOf(a.uid).equals(account) || a.name.equals(account))
                    && a.password.equals(password)) {
                String t = UUID.randomUUID().toString().replace("-", "");
                tokens.put(t, a.uid);
                return ok(signed(a, t));
            }
        }
        return err(403, "账号或密码错误");
    }

    private Reply upConfig(long me, JsonObject p) {
        Account a = accounts.get(num(p, "uid"));
        if (a == null || (a.uid != me && a.ownerId != me)) return err(404, "没有这个用户");
        String attr = String.valueOf(str(p, "attr"));
        switch (attr) {
            case "open_up": a.openUp = (int) num(p, "value"); break;
            case "searchable": a.searchable = (int) num(p, "value"); break;
            case "ucode": a.ucode = str(p, "value"); break;
            case "name": a.name = str(p, "value"); break;
            default: return err(400, "不能修改" + attr);
        }
        return ok(userJson(a));
    }

    private Reply joinGroup(long me, JsonObject p) {
        Account g = accounts.get(num(p, "gid"));
        if (g == null || !"group".equals(g.type) || g.qrHash != num(p, "hash")) return err(404, "群二维码无效");
        if (g.openUp != 1 && !g.members.contains(me)) return err(302, "需要群主确认才能加入，请等待群主审批通过");
        g.members.add(me);
        return ok(userJson(g));
    }

    private Reply sync(long me, JsonObject p) {
        long peer = num(p, "session_id"), after = num(p, "sid");
        List<Msg> conv = convs.get(convKey(me, peer));
        JsonArray msgs = new JsonArray();
        Map<Long, JsonObject> users = new LinkedHashMap<>();
        if (conv != null) {
            for (Msg m : conv) {
                if (m.sid <= after) continue;
                msgs.add(msgJson(m, me));
                users.put(m.from, userJson(accounts.get(m.from)));
                seen(me, m);
            }
        }
        JsonObject o = new JsonObject();
        o.add("msgs", msgs);
        o.add("users", gson.toJsonTree(users.values()));
        return ok(o);
    }

    private Reply sendx(long me, Map<String, Object[]> parts) throws IOException {
        Object[] part = parts.get("message");
        if (part == null) return err(400, "没有message");
        JsonObject m = gson.fromJson(new String((byte[]) part[1], StandardCharsets.UTF_8), JsonObject.class);
        JsonObject body = gson.fromJson(str(m, "body"), JsonObject.class);
        String url = saveFiles(parts);
        if (url != null) body.addProperty("url", url);
        Msg msg = store(me, num(m, "to_id"), (int) num(m, "c_t"), num(m, "cid"), gson.toJson(body));
        return msg == null ? err(404, "没有这个用户") : ok(msgJson(msg, me));
    }

    private Reply prepareRed(Account acc, JsonObject h) {
        Red r = new Red();
        r.id = reds.size() + 1;
        r.uid = acc.uid;
        r.title = str(h, "title");
        r.kind = str(h, "kind");
        r.slices = (int) num(h, "slice_count");
        r.toId = num(h, "to_id");
        r.cid = num(h, "cid");
        try {
            r.cents = new BigDecimal(str(h, "amount")).movePointRight(2).intValueExact();
        } catch (Exception e) {
            return err(400, "金额无效");
        }
        if (r.slices < 1 || r.cents < r.slices || !accounts.containsKey(r.toId)) return err(400, "红包金额或个数无效");
        r.amount = yuan(r.cents);
        r.orderNo = "RED" + r.id + "T" + System.currentTimeMillis();
        reds.put(r.id, r);
        JsonObject o = redJson(r);
        // The order string carries only the trade number, amount and subject as plain parameters,
        // with no biz_content, sign_type or sign, whereas an order string for Alipay's app payment
        // is signed. Here it goes only to PayTask.payV2, which ignores its orderInfo argument and
        // answers from its static result or with "6001".
        o.addProperty("extra", "app_id=chatserver&method=alipay.trade.app.pay&out_trade_no=" + r.orderNo
                + "&total_amount=" + r.amount + "&subject=" + r.title);
        return ok(o);
    }

    private Reply unseal(Account acc, JsonObject c) {
        Red r = reds.get((int) num(c, "id"));
        if (r == null || r.state == 0) return err(404, "没有这个红包");
        for (long[] t : r.trades) if (t[1] == acc.uid) return err(201, "已经领过这个红包了");
        if (r.trades.size() >= r.slices) return err(201, "来晚了，红包派发完了！");
        int per = r.cents / r.slices;
        long now = System.currentTimeMillis();
        r.trades.add(new long[]{now, acc.uid, r.trades.size() == r.slices - 1 ? r.cents - per * (r.slices - 1) : per});
        r.state = r.trades.size() == r.slices ? -1 : 200;
        long cid = num(c, "ts");
        Msg m = store(acc.uid, r.uid, 11, cid != 0 ? cid : now, gson.toJson(redJson(r)));
        return ok(msgJson(m, acc.uid));
    }

    private Reply trades(long me, JsonObject p) {
        String month = str(p, "month");
        String digits = month == null ? "" : month.replaceAll("\\D", "");
        if (digits.length() < 6) return err(400, "月份无效");
        SimpleDateFormat mf = new SimpleDateFormat("yyyyMM"), df = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, long[]> monthly = new TreeMap<>(), daily = new TreeMap<>();
        for (Red r : reds.values()) {
            if (r.uid == me && r.state != 0 && mf.format(r.paidAt).equals(digits.substring(0, 6))) {
                add(monthly, "CREATE_RED", r.cents);
                add(daily, df.format(r.paidAt) + " CREATE_RED", r.cents);
            }
            for (long[] t : r.trades) {
                if (t[1] == me && mf.format(t[0]).equals(digits.substring(0, 6))) {
                    add(monthly, "UNSEAL_RED", t[2]);
                    add(daily, df.format(t[0]) + " UNSEAL_RED", t[2]);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("monthly", items(monthly, month));
        o.add("daily", items(daily, null));
        return ok(o);
    }

    private static void add(Map<String, long[]> sums, String key, long cents) {
        long[] s = sums.get(key);
        if (s == null) sums.put(key, s = new long[2]);
        s[0] += cents;
        s[1]++;
    }

    private static JsonArray items(Map<String, long[]> sums, String when) {
        JsonArray a = new JsonArray();
        for (Map.Entry<String, long[]> e : sums.entrySet()) {
            String[] k = e.getKey().split(" ");
            JsonObject o = new JsonObject();
            o.addProperty("when", when != null ? when : k[0]);
            o.addProperty("action", k[k.length - 1]);
            o.addProperty("amount", e.getValue()[0]);
            o.addProperty("num", e.getValue()[1]);
            a.add(o);
        }
        return a;
    }

    // ---- messages and sessions ----

    private String convKey(long me, long peer) {
        Account p = accounts.get(peer);
        if (p != null && "group".equals(p.type)) return "g" + peer;
        return "u" + Math.min(me, peer) + "_" + Math.max(me, peer);
    }

    private void seen(long uid, Msg m) {
        String k = uid + ":" + convKey(m.from, m.to);
        Long c = cseqs.get(k);
        cseqs.put(k, Math.max(c == null ? 0 : c, m.seq));
    }

    /** Stores a message (once per sender and cid), numbers it and starts relaying it. */
    private Msg store(long from, long to, int ctype, long cid, String body) {
        Account dest = accounts.get(to);
        if (dest == null) return null;
        Msg m = byCid.get(from + ":" + cid);
        if (m != null) return m;
        m = new Msg();
        m.from = from;
        m.to = to;
        m.ctype = ctype;
        m.cid = cid;
        m.body = body;
        m.group = "group".equals(dest.type);
        m.sid = lastSid = Math.max(System.currentTimeMillis(), lastSid + 1);
        List<Msg> conv = convs.get(convKey(from, to));
        if (conv == null) convs.put(convKey(from, to), conv = new ArrayList<>());
        m.seq = conv.size() + 1;
        conv.add(m);
        byCid.put(from + ":" + cid, m);
        seen(from, m);
        for (long r : m.group ? dest.members : Collections.singleton(to)) {
            if (r == from) continue;
            Pending p = new Pending();
            p.uid = r;
            p.msg = m;
            pending.put(r + ":" + from + ":" + cid, p);
            deliver(p);
        }
        return m;
    }

    private JsonObject sessionJson(long me, long peer) {
        Account p = accounts.get(peer);
        String key = convKey(me, peer);
        List<Msg> conv = convs.get(key);
        if (p == null || conv == null || conv.isEmpty()) return null;
        Msg last = conv.get(conv.size() - 1);
        Long c = cseqs.get(me + ":" + key);
        long cseq = c == null ? 0 : c;
        JsonObject o = new JsonObject();
        o.addProperty("session_id", peer);
        o.addProperty("seq", last.seq);
        o.addProperty("c_seq", cseq);
        o.addProperty("sid", last.sid);
        o.addProperty("name", p.name);
        o.addProperty("icon_url", p.icon);
        o.addProperty("data_type", p.type);
        o.add("latest", msgJson(last, me));
        o.addProperty("cnt", last.seq - cseq);
        o.addProperty("time", last.sid);
        return o;
    }

    private JsonObject msgJson(Msg m, long viewer) {
        Account s = accounts.get(m.from);
        JsonObject o = new JsonObject();
        o.addProperty("session_id", m.group || m.from == viewer ? m.to : m.from);
        o.addProperty("seq", m.seq);
        o.addProperty("sid", m.sid);
        o.addProperty("from_id", m.from);
        o.addProperty("to_id", m.to);
        o.addProperty("c_t", m.ctype);
        o.addProperty("cid", m.cid);
        o.addProperty("body", m.body);
        o.addProperty("time", m.sid);
        o.addProperty("name", s.name);
        o.addProperty("icon_url", s.icon);
        o.addProperty("data_type", m.group ? "group" : "user");
        return o;
    }

    private JsonObject userJson(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", a.uid);
        o.addProperty("name", a.name);
        o.addProperty("data_type", a.type);
        o.addProperty("icon_url", a.icon);
        o.addProperty("open_up", a.openUp);
        o.addProperty("searchable", a.searchable);
        o.addProperty("ucode", a.ucode);
        o.addProperty("owner_id", a.ownerId);
        if ("group".equals(a.type)) {
            o.addProperty("qr_hash", a.qrHash);
            StringBuilder sb = new StringBuilder();
            for (long m : a.members) sb.append(sb.length() > 0 ? "," : "").append(m);
            o.addProperty("members", sb.toString());
        }
        return o;
    }

    private JsonObject signed(Account a, String token) {
        JsonObject o = userJson(a);
        o.addProperty("token", token);
        return o;
    }

    private JsonObject redJson(Red r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("state", r.state);
        o.addProperty("name", accounts.get(r.uid).name);
        o.addProperty("title", r.title);
        o.addProperty("kind", r.kind);
        o.addProperty("amount", r.amount);
        o.addProperty("slice_count", r.slices);
        o.addProperty("to_id", r.toId);
        o.addProperty("request_no", "REQ" + r.id);
        o.addProperty("order_no", r.orderNo);
        o.addProperty("cid", r.cid);
        o.addProperty("uid", r.uid);
        JsonArray trades = new JsonArray();
        for (long[] t : r.trades) {
            Account a = accounts.get(t[1]);
            JsonObject td = new JsonObject();
            td.addProperty("ts", t[0]);
            td.addProperty("uid", t[1]);
            td.addProperty("icon_url", a.icon);
            td.addProperty("name", a.name);
            td.addProperty("amount", yuan(t[2]));
            trades.add(td);
        }
        o.add("trades", trades);
        return o;
    }

    // ---- UDP ----

    private void receiveLoop() {
        byte[] buf = new byte[65536];
        while (!udp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
                onPacket(p.getData(), p.getLength(), p.getSocketAddress());
            } catch (IOException e) {
                if (udp.isClosed()) return;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void onPacket(byte[] b, int len, SocketAddress sender) {
        if (len < 43) return;
        ByteBuffer bb = ByteBuffer.wrap(b, 0, len);
        boolean response = (b[0] & 0x04) != 0, sys = (b[0] & 0x02) != 0;
        int proto = b[1], ct = b[42] & 0x7f;
        long from = bb.getLong(2), to = bb.getLong(10), cid = bb.getLong(18);
        String payload = new String(b, 43, len - 43, StandardCharsets.UTF_8);
        if (response) {
            // a client's confirm of a relayed message: from = the recipient, to = the sender
            if (!sys && proto == 0x40) pending.remove(from + ":" + to + ":" + cid);
        } else if (sys && (proto == 0x10 || proto == 0x20)) {
            String token = proto == 0x10 ? payload : payload.substring(0, Math.max(0, payload.lastIndexOf(':')));
            Long uid = tokens.get(token);
            if (uid != null) {
                addrOf.put(uid, sender);
                tokenAt.put(sender, token);
            }
            int answer = uid != null ? proto : proto == 0x10 ? 0x14 : 0x21;
            send(sender, packet(0x06, answer, from, to, cid, 0, 0, ct, ""));
        } else if (!sys && proto == 0x40) {
            String token = tokenAt.get(sender);
            Long uid = token == null ? null : tokens.get(token);
            if (uid == null) {
                send(sender, packet(0x02, 0x13, 0, from, System.currentTimeMillis(), 0, 0, 1, ""));
                return;
            }
            Msg m = store(uid, to, ct, cid, payload);
            if (m != null) send(sender, packet(0x04, 0x40, uid, to, cid, m.sid, m.seq, ct | (m.group ? 0x80 : 0), ""));
        }
    }

    private synchronized void resend() {
        for (Iterator<Pending> it = pending.values().iterator(); it.hasNext(); ) {
            Pending p = it.next();
            if (p.sends >= MAX_SENDS) it.remove();
            else deliver(p);
        }
    }

    private void deliver(Pending p) {
        p.sends++;
        SocketAddress a = addrOf.get(p.uid);
        if (a == null || !tokens.containsKey(tokenAt.get(a))) return;
        Msg m = p.msg;
        send(a, packet(0, 0x40, m.from, m.to, m.cid, m.sid, m.seq, m.ctype | (m.group ? 0x80 : 0), m.body));
    }

    /** The UDPMsg layout: flags (version 0x08 | direction 0x04 | sys 0x02 | lost 0x01), protocol, ... */
    private static byte[] packet(int flags, int proto, long from, long to, long cid, long sid, long seq, int ct,
                                 String payload) {
        byte[] p = payload.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(43 + p.length).put((byte) (0x08 | flags)).put((byte) proto)
                .putLong(from).putLong(to).putLong(cid).putLong(sid).putLong(seq).put((byte) ct).put(p).array();
    }

    private void send(SocketAddress to, byte[] data) {
        try {
            udp.send(new DatagramPacket(data, data.length, to));
        } catch (IOException ignored) {
            // the client gets it by sync
        }
    }

    // ---- helpers ----

    private String saveFiles(Map<String, Object[]> parts) throws IOException {
        String key = "a" + (++assetCount), base = "http://127.0.0.1:" + getHttpPort() + "/assets/", url = null;
        for (Map.Entry<String, Object[]> e : parts.entrySet()) {
            String name = e.getKey(), fn = (String) e.getValue()[0];
            if (fn == null) continue;
            boolean size = name.equals("xs") || name.equals("s") || name.equals("n");
            String stored = key + "_" + (size ? name + ".jpg" : fn.replaceAll("[^A-Za-z0-9._-]", "_"));
            Files.write(new File(assets, stored).toPath(), (byte[]) e.getValue()[1]);
            url = base + (size ? key : stored);
        }
        return url;
    }

    /** Part name -> {file name or null, bytes}. */
    private static Map<String, Object[]> multipart(String contentType, byte[] in) {
        Map<String, Object[]> parts = new LinkedHashMap<>();
        String b = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String s = new String(in, StandardCharsets.ISO_8859_1);
        int i = s.indexOf(b);
        while (i >= 0 && !s.startsWith("--", i + b.length())) {
            int head = s.indexOf("\r\n\r\n", i), end = s.indexOf("\r\n" + b, head);
            if (head < 0 || end < 0) break;
            String headers = s.substring(i + b.length(), head);
            parts.put(attr(headers, "name"), new Object[]{attr(headers, "filename"),
                    s.substring(head + 4, end).getBytes(StandardCharsets.ISO_8859_1)});
            i = end + 2;
        }
        return parts;
    }

    private static String attr(String headers, String key) {
        Matcher m = Pattern.compile("\\b" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private JsonObject json(byte[] in) {
        JsonObject o = gson.fromJson(new String(in, StandardCharsets.UTF_8), JsonObject.class);
        return o == null ? new JsonObject() : o;
    }

    private static long num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return 0;
        try {
            return e.getAsLong();
        } catch (NumberFormatException x) {
            return (long) e.getAsDouble();
        }
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String yuan(long cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Reply ok(JsonElement body) {
        Reply r = err(200, "ok");
        r.body = body;
        return r;
    }

    private static Reply err(int status, String comment) {
        Reply r = new Reply();
        r.status = status;
        r.comment = comment;
        return r;
    }
}
