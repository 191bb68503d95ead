/*
 * Replacement for the app's parking server (HTTP API + push socket), not the real one. It listens on
 * 127.0.0.1 only (HTTP 18080, context /park/; push socket 61000), keeps its own state loaded from
 * data.json (times there are relative to the start) and does the work of each call itself. Not
 * rebuilt: the SMS service (verify codes are printed on the console and kept, see lastCode) and
 * WeChat payment (orders are made and signed, and stay unpaid).
 */
package parkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ParkServer {
    /**
     * BASE has to agree with HOST, HTTP_PORT and the "/park/" context that listen creates, because
     * photo URLs and the upgrade URL are built from it.
     */
    public static final String HOST = "127.0.0.1", BASE = "http://127.0.0.1:18080/park/";
    public static final int HTTP_PORT = 18080, PUSH_PORT = 61000;
    public static final String DEFAULT_DATA = "stubs/parkserver/data.json";
    /**
     * Durations in milliseconds, used for all arithmetic on epoch-millisecond times.
     */
    static final long MIN = 60000L, DAY = 86400000L;
    /** Values the app encodes with java.net.URLEncoder, where '+' stands for a space. */
    static final Set<String> PLUS_SPACE = new HashSet<>(Arrays.asList("car", "scan", "old_pwd", "new_pwd"));
    static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;

    /**
     * Any call handler throws this to end with an error reply: call turns code into return_code
     * and the message into error_mess.
     */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        Fail(String c, String m) { super(m); code = c; }
    }
    /**
     * follows holds car keys (see key) that the user watches after scanning. common maps car key
     * to description for bound cars and keeps binding order, so commonSearch lists cars in the
     * order they were added.
     */
    static class User { String phone, pwd; Set<String> follows = new LinkedHashSet<>(); Map<String, String> common = new LinkedHashMap<>(); }
    /**
     * Records which phone a temp key logs in and which device sid it was issued to, so SignOut can
     * drop every key of one device.
     */
    static class Key { String phone, sid; Key(String p, String s) { phone = p; sid = s; } }
    /**
     * j keeps the lot's raw JSON so searchNearby can pass fields through unparsed. free is free
     * minutes, rate is hundredths of a yuan per started hour, tSeat is total seats and used is
     * seats taken beyond the listed stops.
     */
    static class Lot { JSONObject j; String id, name, terminal, mgmt, tel; double lat, lng; int free, rate, tSeat, used; }
    /**
     * Ratings are averaged by level; complaints are only counted.
     */
    static class Oper { String id, code, name, phone; List<Integer> ratings = new ArrayList<>(); int complaints; }
    /**
     * A car that is parked now. ls is its host_ls, ticket is what a scan matches, arrive is epoch
     * ms, prepay is in the same unit as fees, and canLeave is sent as is_leave.
     */
    static class Stop { long ls, batch, arrive; String ticket, car, ct, depict, lot, seat, oper, type; int prepay; boolean canLeave; }
    /**
     * A finished stay. stopLs keeps the host_ls of the Stop it came from, so leaveCreate and
     * recoveredCreate still find it after the stop is gone. paid below fee means arrears.
     */
    static class Rec { long ls, batch, stopLs, arrive, depart; String car, ct, depict, lot, seat, oper, type; int fee, paid; }
    /**
     * An order made by leaveCreate or recoveredCreate. ls is the pay_hostls the app passes to
     * WXPayCreate, and only the phone that owns the order may use it.
     */
    static class Order { long ls, stopLs; String phone, prepayId; int amount; }
    /**
     * A queued push. done becomes true only when the app acknowledges it in ack; pushes not yet
     * done are resent when a connection binds to the phone.
     */
    static class Push { long id; String phone, type, text; boolean done; }

    /**
     * The base instant: minutes_ago and days_ago in data.json count back from here.
     */
    final long t0 = System.currentTimeMillis();
    final SecureRandom rnd = new SecureRandom();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> devices = new HashMap<>();      // sid -> phone
    final Map<String, Key> keys = new HashMap<>();            // temp_key -> phone, sid
    final Map<String, String> resetKeys = new HashMap<>();    // RequestsPWD tkey -> phone
    final Map<String, String> codes = new HashMap<>();        // phone/ct -> code/issued ms, until used
    /**
     * Unlike codes, an entry stays here after useCode consumes it, which is what lastCode reads.
     */
    final Map<String, String> lastCodes = new HashMap<>();
    final Map<String, Lot> lots = new LinkedHashMap<>();
    final Map<String, Oper> opers = new LinkedHashMap<>();
    final List<JSONObject> places = new ArrayList<>();
    final List<Stop> stops = new ArrayList<>();
    final List<Rec> recs = new ArrayList<>();
    final Map<Long, Order> orders = new HashMap<>();
    final List<Push> pushes = new ArrayList<>();
    /**
     * A copy-on-write list, because the accept thread adds, connection threads remove themselves
     * on close, and push and stop iterate meanwhile.
     */
    final List<Conn> conns = new CopyOnWriteArrayList<>();
    String latest, appid, partnerid, payKey, management, monitorTel;
    /**
     * seq is one counter for stop and record host_ls values, record stopLs, order numbers and push
     * ids, so none of these collide. batchSeq numbers batch_no on its own.
     */
    long seq = 100000, batchSeq = 3000;
    HttpServer http;
    ServerSocket pushSocket;
    ExecutorService pool;

    // ------------------------------------------------------------------ start / stop / API for tests

    public static ParkServer start() throws Exception { return start(DEFAULT_DATA); }

    /**
     * The constructor reads the data file before listen runs, so a bad file fails before any port
     * is bound.
     */
    public static ParkServer start(String dataPath) throws Exception {
        ParkServer s = new ParkServer(dataPath);
        s.listen();
        return s;
    }

    public static void main(String[] args) throws Exception {
        final ParkServer s = start(args.length > 0 ? args[0] : DEFAULT_DATA);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("[parkserver] HTTP " + BASE + ", push " + HOST + ":" + PUSH_PORT + " (Ctrl-C to stop)");
        // The latch is never counted down, so main blocks until the process is stopped and the
        // shutdown hook runs stop.
        new CountDownLatch(1).await();
    }

    public void stop() {
        // Each step is guarded separately so one failure does not skip the rest. Closing
        // pushSocket makes the blocked accept throw, which ends the accept loop.
        try { if (http != null) http.stop(0); } catch (RuntimeException ignored) { }
        try { if (pushSocket != null) pushSocket.close(); } catch (IOException ignored) { }
        // Conn.close removes itself from conns during this loop; the copy-on-write list keeps the
        // iteration valid.
        for (Conn c : conns) c.close();
        if (pool != null) pool.shutdownNow();
        // the ports are free only once the accept thread has returned
        try { if (pool != null) pool.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
    }

    /** The last verify code made for (phone, ct_type), used or not; null if none. */
    public synchronized String lastCode(String phone, String ctType) { return lastCodes.get(phone + "/" + ctType); }

    /** Queues a push (trans_type "01", "02" or "11") for the user's device and sends it if connected. */
    public synchronized long push(String phone, String transType, String message) {
        Push p = new Push();
        p.id = ++seq; p.phone = phone; p.type = transType; p.text = message;
        // The push is stored before sending so a device that connects later still gets it through
        // heartbeat. Every connection bound to the phone gets it now.
        pushes.add(p);
        for (Conn c : conns) if (phone.equals(c.phone)) c.send(frame(p));
        return p.id;
    }

    /** True once the app has acknowledged the push (type-1 frame). */
    public synchronized boolean delivered(long pushId) {
        // An unknown id answers false, the same as an unacknowledged one.
        for (Push p : pushes) if (p.id == pushId) return p.done;
        return false;
    }

    public synchronized void setLatestVersion(String version) { latest = version; }

    // ------------------------------------------------------------------ data file

    ParkServer(String path) throws Exception {
        // A missing required key makes a get* call throw JSONException, and start fails; keys read
        // with opt* fall back to defaults.
        JSONObject d = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), UTF8));
        latest = d.getString("latest_version");
        JSONObject pay = d.getJSONObject("pay");
        appid = pay.getString("appid"); partnerid = pay.getString("partnerid"); payKey = pay.getString("key");
        management = d.getString("management"); monitorTel = d.getString("monitor_tel");
        // Lots and operators load before parked and records, because those look them up through
        // lot and oper, which throw for unknown ids.
        for (JSONObject o : list(d, "lots")) {
            Lot l = new Lot();
            l.j = o; l.id = o.getString("p_id"); l.name = o.getString("p_name");
            l.lat = Double.parseDouble(o.getString("m_lat")); l.lng = Double.parseDouble(o.getString("m_lng"));
            l.free = o.getInt("free_min"); l.rate = o.getInt("rate"); l.tSeat = o.getInt("t_seat"); l.used = o.optInt("used");
            l.terminal = o.getString("terminal"); l.mgmt = o.getString("management"); l.tel = o.getString("monitor_tel");
            lots.put(l.id, l);
        }
        places.addAll(list(d, "places"));
        for (JSONObject o : list(d, "operators")) {
            Oper p = new Oper();
            p.id = o.getString("id"); p.code = o.getString("code"); p.name = o.getString("name"); p.phone = o.getString("phone");
            JSONArray r = o.getJSONArray("ratings");
            for (int i = 0; i < r.length(); i++) p.ratings.add(r.getInt(i));
            p.complaints = o.getInt("complaints");
            opers.put(p.id, p);
        }
        for (JSONObject o : list(d, "users")) {
            User u = new User();
            u.phone = o.getString("phone"); u.pwd = o.getString("password");
            // Common cars take the description derived from ct.
            for (JSONObject c : list(o, "common")) u.common.put(key(c.getString("car"), c.getString("ct")), depict(c.getString("ct")));
            for (JSONObject c : list(o, "follows")) u.follows.add(key(c.getString("car"), c.getString("ct")));
            users.put(u.phone, u);
        }
        for (JSONObject o : list(d, "parked")) {
            Stop s = new Stop();
            // host_ls and batch_no are assigned in file order from the shared counters.
            s.ls = ++seq; s.batch = ++batchSeq; s.ticket = o.getString("ticket");
            s.car = o.getString("car"); s.ct = o.getString("ct"); s.depict = o.optString("depict", depict(s.ct));
            s.lot = lot(o.getString("lot")).id; s.seat = o.getString("seat"); s.oper = oper(o.getString("oper")).id;
            s.type = o.optString("stop_type", "01"); s.prepay = o.optInt("prepay");
            s.canLeave = o.optBoolean("can_leave", true);
            // Example: minutes_ago 90 puts arrive 90 minutes before t0.
            s.arrive = t0 - o.getLong("minutes_ago") * MIN;
            stops.add(s);
        }
        long today = midnight(t0);
        for (JSONObject o : list(d, "records")) {
            // One entry can give count records spaced every_days apart: days_ago 1, count 3,
            // every_days 7 give departures 1, 8 and 15 days back.
            int n = o.optInt("count", 1);
            for (int i = 0; i < n; i++) {
                Rec r = new Rec();
                // A loaded record takes two seq values: its own ls and a stopLs that no entry in
                // stops ever had.
                r.ls = ++seq; r.stopLs = ++seq; r.batch = ++batchSeq;
                r.car = o.getString("car"); r.ct = o.getString("ct"); r.depict = o.optString("depict", depict(r.ct));
                Lot l = lot(o.getString("lot"));
                r.lot = l.id; r.seat = o.getString("seat"); r.oper = oper(o.getString("oper")).id; r.type = o.optString("stop_type", "01");
                int days = o.getInt("days_ago") + i * o.optInt("every_days", 1);
                r.depart = t0 - days * DAY - o.optLong("minutes_ago") * MIN;
                // A same-day departure pushed before local midnight by minutes_ago is moved up to
                // midnight, so pushLeave still counts it as today. Example: at 00:20 with
                // minutes_ago 60 it would be 23:20 the day before and becomes 00:00.
                if (days == 0) r.depart = Math.max(r.depart, today);
                int mins = o.getInt("stop_min");
                // Arrival is derived backwards from departure, and the fee comes from stop_min and
                // the lot's tariff.
                r.arrive = r.depart - mins * MIN;
                r.fee = fee(l, mins);
                // unpaid: true leaves paid at 0, so the whole fee counts as arrears.
                r.paid = o.optBoolean("unpaid") ? 0 : r.fee;
                recs.add(r);
            }
        }
    }

    /**
     * A missing array gives an empty list, so each section of data.json may be left out; keys
     * inside each item are still required.
     */
    static List<JSONObject> list(JSONObject o, String name) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = o.optJSONArray(name);
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    /**
     * During loading this exception aborts the constructor; request handlers call lots.get and
     * opers.get directly instead.
     */
    Lot lot(String id) { Lot l = lots.get(id); if (l == null) throw new IllegalArgumentException("no lot " + id); return l; }
    Oper oper(String id) { Oper o = opers.get(id); if (o == null) throw new IllegalArgumentException("no operator " + id); return o; }

    // ------------------------------------------------------------------ HTTP

    void listen() throws IOException {
        // Daemon threads, so the server alone does not keep the JVM running. One pool runs both
        // the HTTP exchanges and the accept loop.
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "parkserver"); t.setDaemon(true); return t; });
        try {
            // A backlog of 0 lets the system choose one.
            http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
            http.createContext("/park/", this::exchange);
            http.setExecutor(pool);
            pushSocket = new ServerSocket();
            // This must be set before bind. It lets the port be bound again right after an earlier
            // server closed it.
            pushSocket.setReuseAddress(true);
            pushSocket.bind(new InetSocketAddress(InetAddress.getByName(HOST), PUSH_PORT));
            http.start();
        } catch (IOException e) {
            // If either port is taken, whatever was already bound and the pool are released before
            // the exception is rethrown.
            stop();
            throw e;
        }
        // The loop runs until stop closes pushSocket. Each accepted socket gets its own Conn
        // thread, which is added to conns before it starts reading.
        pool.execute(() -> {
            while (!pushSocket.isClosed()) {
                try {
                    Conn c = new Conn(pushSocket.accept());
                    conns.add(c);
                    c.start();
                } catch (IOException e) { /* closed */ }
            }
        });
    }

    void exchange(HttpExchange ex) {
        try {
            // The part of the path after "/park/" names the call, so /park/Sign gives "Sign".
            // photo/ and upgrade are answered for any HTTP method.
            String name = ex.getRequestURI().getPath().substring("/park/".length());
            String type = "application/json; charset=UTF-8";
            byte[] out;
            int status = 200;
            if (name.startsWith("photo/")) {
                // The picture depends only on the path, so each photo URL always gives the same
                // image.
                out = png(name);
                type = "image/png";
            } else if (name.equals("upgrade")) {
                out = ("西安停车 最新版本 " + latest + "\n(停车服务器的替代品：这里没有安装包。)\n").getBytes(UTF8);
                type = "text/plain; charset=UTF-8";
            } else {
                // The query stays raw until query decodes it, so PLUS_SPACE can decide per key
                // whether '+' means a space.
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                // The body is read on every request, though only Activation uses it.
                String body = new String(ex.getRequestBody().readAllBytes(), UTF8);
                JSONObject r = "POST".equals(ex.getRequestMethod()) ? call(name, q, body) : null;
                if (r == null) {
                    // An unknown call by POST gives 404 and any other method gives 405, both with
                    // a JSON error body.
                    status = "POST".equals(ex.getRequestMethod()) ? 404 : 405;
                    out = ("{\"return_code\":\"99\",\"error_mess\":\"无此交易\"}").getBytes(UTF8);
                } else {
                    out = r.toString().getBytes(UTF8);
                }
            }
            ex.getResponseHeaders().set("Content-Type", type);
            // The length counts bytes of the encoded body, not characters.
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
            // If headers had already gone out, this second send fails and is ignored; ex.close
            // still ends the exchange.
            try { ex.sendResponseHeaders(500, -1); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    /**
     * A later duplicate key overwrites an earlier one, and a part without '=' maps to an empty
     * string.
     */
    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String p : raw.split("&")) {
            if (p.isEmpty()) continue;
            int i = p.indexOf('=');
            // Keys never treat '+' as a space. Values do so only for PLUS_SPACE keys, so a phone
            // value "1+2" keeps its '+'.
            String k = dec(i < 0 ? p : p.substring(0, i), false);
            m.put(k, i < 0 ? "" : dec(p.substring(i + 1), PLUS_SPACE.contains(k)));
        }
        return m;
    }

    /** Percent-decodes UTF-8; a '%' not followed by two hex digits stays as it is. */
    static String dec(String s, boolean plusIsSpace) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Example: with plusIsSpace, "a+b%41" gives "a bA", while a trailing "%4" is copied
            // unchanged.
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && plusIsSpace) {
                b.write(' ');
            } else {
                // A surrogate pair is copied as one unit, so getBytes encodes the whole code point
                // rather than two lone surrogates.
                int end = Character.isHighSurrogate(c) && i + 1 < s.length() ? i + 2 : i + 1;
                b.writeBytes(s.substring(i, end).getBytes(UTF8));
                i = end - 1;
            }
        }
        // Bytes are collected first and decoded once, so a character whose UTF-8 bytes span
        // several escapes comes out whole.
        return new String(b.toByteArray(), UTF8);
    }

    /**
     * Dispatches by name while holding the server lock. A Fail becomes its code and message and
     * any other exception becomes "99", so every known call gets a JSON reply; null is returned
     * only for unknown names.
     */
    synchronized JSONObject call(String name, Map<String, String> q, String body) {
        JSONObject r;
        try {
            switch (name) {
                case "VerifyCode": r = verifyCode(q); break;
                case "Activation": r = activation(body); break;
                case "Sign": r = sign(q); break;
                case "SignOut": r = signOut(q); break;
                case "RequestsPWD": r = requestsPwd(q); break;
                case "ChangePwd": r = changePwd(q); break;
                case "searchNearby": r = searchNearby(q); break;
                case "searchPlace": r = searchPlace(q); break;
                case "scanQrcode": r = scanQrcode(q); break;
                // pushArrival lists the stops of followed cars; pushStop lists those of common
                // cars.
                case "pushArrival": r = parkedOf(auth(q), false); break;
                case "pushStop": r = parkedOf(auth(q), true); break;
                case "pushLeave": r = pushLeave(q); break;
                case "leaveCreate": r = leaveCreate(q); break;
                case "WXPayCreate": r = wxPayCreate(q); break;
                case "recoveredCreate": r = recoveredCreate(q); break;
                case "commonBinding": r = commonBinding(q); break;
                case "commonCancel": r = commonCancel(q); break;
                case "commonSearch": r = commonSearch(q); break;
                case "recordSearch": r = recordSearch(q); break;
                case "plmAppraisal": r = appraise(q, true); break;
                case "plmComplaints": r = appraise(q, false); break;
                default: return null;
            }
        } catch (Fail f) {
            r = reply(f.code, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            r = reply("99", "系统异常");
        }
        System.out.println("[parkserver] " + name + " -> " + r.optString("return_code") + " " + r.optString("error_mess"));
        return r;
    }

    // ------------------------------------------------------------------ helpers

    long now() { return System.currentTimeMillis(); }
    /**
     * Local time as yyyyMMddHHmmss, the form of every *_time field and of trans_date. A new
     * SimpleDateFormat is made per call because instances are not thread-safe.
     */
    static String fmt(long t) { return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(t)); }
    static String hm(long t) { return new SimpleDateFormat("HH:mm").format(new Date(t)); }
    /**
     * Local midnight, in the JVM default time zone, of the day that contains t.
     */
    static long midnight(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
    /**
     * Identifies a car in every map: the plate trimmed and upper-cased, then "|" and the type, so
     * " ab123" and "AB123" with ct "01" both give "AB123|01".
     */
    static String key(String car, String ct) { return car.trim().toUpperCase() + "|" + ct; }
    /**
     * ct "02" is described as a large vehicle and any other value as a small one.
     */
    static String depict(String ct) { return "02".equals(ct) ? "大型车" : "小型车"; }
    /**
     * Returns random bytes as lowercase hex, two characters per byte, so hex(16) gives 32
     * characters.
     */
    String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /**
     * Builds a JSON object from alternating key and value arguments; each key must be a String.
     */
    static JSONObject J(Object... kv) { return put(new JSONObject(), kv); }
    /**
     * Every reply carries return_code, error_mess and trans_date; "00" means success.
     */
    JSONObject reply(String code, String mess) { return J("return_code", code, "error_mess", mess, "trans_date", fmt(now())); }
    JSONObject ok() { return reply("00", "交易成功"); }
    static JSONObject put(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return o;
    }

    /**
     * A missing or blank parameter fails with "01". The value returned is trimmed.
     */
    static String need(Map<String, String> q, String k) {
        String v = q.get(k);
        if (v == null || v.trim().isEmpty()) throw new Fail("01", "缺少参数" + k);
        return v.trim();
    }
    static long num(Map<String, String> q, String k) {
        try { return Long.parseLong(need(q, k)); } catch (NumberFormatException e) { throw new Fail("01", "参数" + k + "不正确"); }
    }
    /**
     * Unparsable input gives NaN instead of throwing. A null v throws NullPointerException inside
     * the try and also ends as NaN.
     */
    static double real(String v) {
        try { return Double.parseDouble(v.trim()); } catch (RuntimeException e) { return Double.NaN; }
    }

    /**
     * A temp key is valid while it is in keys and its user exists; SignOut removes it.
     */
    User auth(Map<String, String> q) {
        Key k = keys.get(q.get("tkey"));
        if (k == null || !users.containsKey(k.phone)) throw new Fail("07", "登录已失效，请重新登录");
        return users.get(k.phone);
    }
    /**
     * A user has a car if they follow it or bound it as common. This decides which stops, records
     * and pushes they see.
     */
    static boolean has(User u, String k) { return u.follows.contains(k) || u.common.containsKey(k); }
    static void mine(User u, String car, String ct) {
        if (!has(u, key(car, ct))) throw new Fail("09", "该车辆不在您的车辆中");
    }

    static void checkPhone(String phone) {
        // Eleven digits: 1, then 3 to 9, then nine more digits.
        if (!phone.matches("1[3-9]\\d{9}")) throw new Fail("01", "手机号码格式不正确");
    }
    void useCode(String phone, String ct, String code) {
        String v = codes.get(phone + "/" + ct);
        // The stored value is "code/issuedMs". The code must match exactly, which the trailing '/'
        // in startsWith ensures, and be at most 10 minutes old. A good code is removed so it works
        // once; a wrong code leaves it in place.
        if (v == null || code == null || !v.startsWith(code.trim() + "/") || now() - Long.parseLong(v.substring(v.indexOf('/') + 1)) > 10 * MIN)
            throw new Fail("04", "验证码错误或已失效");
        codes.remove(phone + "/" + ct);
    }

    /**
     * Minutes up to the free period cost nothing, and after that each started hour costs rate.
     * Example: free 15, rate 200, 80 minutes gives (80-15+59)/60 = 2 hours, so 400.
     */
    static int fee(Lot l, long mins) { return mins <= l.free ? 0 : (int) ((mins - l.free + 59) / 60) * l.rate; }
    static String feeText(Lot l) {
        if (l.rate == 0) return "免费停车";
        // rate is divided by 100, so 150 prints as 1.50 per hour.
        return (l.free > 0 ? "首" + l.free + "分钟免费，之后" : "") + String.format("每小时%.2f元，不足1小时按1小时计", l.rate / 100.0);
    }
    static int level(Oper o) {
        if (o.ratings.isEmpty()) return 0;
        double s = 0;
        for (int r : o.ratings) s += r;
        // The average rating rounded half up: ratings 4 and 5 give 4.5, which becomes level 5. No
        // ratings gives 0.
        return (int) Math.round(s / o.ratings.size());
    }
    static String photo(Oper o) { return BASE + "photo/" + o.id + ".png"; }
    static String payFlag(Rec r) { return r.fee == 0 ? "免费" : r.paid >= r.fee ? "已缴费" : "未缴费"; }

    List<Rec> arrears(String car, String ct) {
        List<Rec> l = new ArrayList<>();
        // A car's arrears are its records not fully paid, with the newest departure first.
        for (Rec r : recs) if (r.paid < r.fee && key(r.car, r.ct).equals(key(car, ct))) l.add(r);
        l.sort((a, b) -> Long.compare(b.depart, a.depart));
        return l;
    }
    static int owed(List<Rec> l) { int s = 0; for (Rec r : l) s += r.fee - r.paid; return s; }
    /**
     * Linear scans that return null when nothing matches. Plates match without regard to case
     * through key.
     */
    Stop stopBy(long ls) { for (Stop s : stops) if (s.ls == ls) return s; return null; }
    Stop stopOf(String car, String ct) { for (Stop s : stops) if (key(s.car, s.ct).equals(key(car, ct))) return s; return null; }
    Rec recOfStop(long ls) { for (Rec r : recs) if (r.stopLs == ls) return r; return null; }

    static double dist(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        // Haversine great-circle distance in metres on a sphere of radius 6371 km. min(1, …) keeps
        // asin in range when rounding pushes the value just past 1.
        return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * Compares dotted versions numerically part by part, with missing parts as 0: "1.2" is below
     * "1.10", and "1.2" equals "1.2.0".
     */
    static int cmpVer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(part(x, i), part(y, i));
            if (c != 0) return c;
        }
        return 0;
    }
    static int part(String[] v, int i) {
        // Non-digits are stripped first, so "2b" counts as 2 and a part with no digits counts as
        // 0.
        String d = i < v.length ? v[i].replaceAll("\\D", "") : "";
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    // ------------------------------------------------------------------ record shapes (app's key names)

    JSONObject stopCert(Stop s, User u) {
        Lot l = lots.get(s.lot);
        Oper o = opers.get(s.oper);
        List<Rec> arr = arrears(s.car, s.ct);
        // pre_payamount goes out as a string while the arrears fields are numbers. is_usual tells
        // whether this user bound the car as common.
        return J("batch_no", s.batch, "host_ls", s.ls, "park_id", l.id, "park_name", l.name, "car_license", s.car,
                "car_type", s.ct, "car_depict", s.depict, "stop_type", s.type, "seat_no", s.seat, "plm_id", o.id,
                "plm_code", o.code, "stop_time", fmt(s.arrive), "pay_flag", s.prepay > 0 ? "01" : "00",
                "pre_payamount", String.valueOf(s.prepay), "plm_name", o.name, "plm_phone", o.phone, "plm_url", photo(o),
                "total_rlevel", level(o), "total_complaints", o.complaints, "is_arrears", arr.isEmpty() ? "0" : "1",
                "arrears_nums", arr.size(), "arrears_amount", owed(arr), "ispushstop", 0,
                "is_usual", u.common.containsKey(key(s.car, s.ct)) ? "1" : "0", "is_leave", s.canLeave ? "1" : "0",
                "fee_depict", feeText(l), "management", l.mgmt, "monitor_tel", l.tel);
    }

    /** LeaveCertificate keys (PushLeaveCertificate adds pay_batchno and pay_hostls). */
    JSONObject leaveCert(Rec r) {
        Lot l = lots.get(r.lot);
        Oper o = opers.get(r.oper);
        List<Rec> arr = arrears(r.car, r.ct);
        // stop_times is whole minutes rounded down, and arrears_pay is always 0 in this shape.
        return J("batch_no", r.batch, "host_ls", r.ls, "park_id", l.id, "stop_type", r.type, "seat_no", r.seat,
                "car_type", r.ct, "car_license", r.car, "arrive_time", fmt(r.arrive), "depark_time", fmt(r.depart),
                "stop_times", (int) ((r.depart - r.arrive) / MIN), "oper_id", o.id, "oper_code", o.code,
                "terminal_id", l.terminal, "pay_flag", payFlag(r), "should_pay", r.fee, "total_arrive", r.paid,
                "arrears_pay", 0, "park_name", l.name, "oper_name", o.name, "oper_phone", o.phone, "oper_url", photo(o),
                "total_rlevel", level(o), "total_complaints", o.complaints, "car_depict", r.depict,
                "fee_depict", feeText(l), "arrears_nums", arr.size(), "arrears_amount", owed(arr),
                "management", l.mgmt, "monitor_tel", l.tel);
    }

    JSONArray arrearsList(List<Rec> arr) {
        JSONArray a = new JSONArray();
        for (Rec r : arr) {
            Lot l = lots.get(r.lot);
            Oper o = opers.get(r.oper);
            // total_arrive here is the number of started hours: 61 minutes gives 2.
            long mins = (r.depart - r.arrive) / MIN;
            a.put(J("arrears_hostls", String.valueOf(r.ls), "park_name", l.name, "depark_plm", o.id,
                    "depark_plm_name", o.name, "depark_plm_phone", o.phone, "plm_url", photo(o),
                    "depark_terminal", l.terminal, "arrive_time", fmt(r.arrive), "depark_time", fmt(r.depart),
                    "arrears_type", "01", "arrears_pay", r.paid, "should_pay", r.fee, "total_arrive", (mins + 59) / 60));
        }
        return a;
    }

    // ------------------------------------------------------------------ account calls

    JSONObject verifyCode(Map<String, String> q) {
        String phone = need(q, "phone"), ct = need(q, "ct_type");
        checkPhone(phone);
        boolean known = users.containsKey(phone);
        // ct_type "01" (register) is allowed only for new numbers, and "02" and "11" only for
        // registered ones. Any other type fails before a code is made.
        if (ct.equals("01")) {
            if (known) throw new Fail("02", "该手机号已注册");
        } else if (ct.equals("02") || ct.equals("11")) {
            if (!known) throw new Fail("03", "该手机号未注册");
        } else {
            throw new Fail("01", "验证码类型不正确");
        }
        // A six-digit, zero-padded code, so 42 becomes "000042". It replaces any unused earlier
        // code for the same phone and type.
        String code = String.format("%06d", rnd.nextInt(1000000));
        codes.put(phone + "/" + ct, code + "/" + now());
        lastCodes.put(phone + "/" + ct, code);
        System.out.println("[parkserver] 短信 " + phone + " ct_type " + ct + " 验证码 " + code);
        return ok();
    }

    JSONObject activation(String body) {
        JSONObject b;
        // An empty body is read as {}, which then fails on the missing sid.
        try { b = new JSONObject(body.trim().isEmpty() ? "{}" : body); } catch (JSONException e) { throw new Fail("01", "请求报文格式不正确"); }
        String phone = b.optString("phone").trim(), pwd = b.optString("password"), sid = b.optString("sid").trim();
        String vc = b.optString("verify_c").trim();
        if (sid.isEmpty()) throw new Fail("01", "缺少设备标识sid");
        User u = users.get(phone);
        // With verify_c the call registers a new user and consumes an "01" code; without it the
        // call is a password login. Both paths end by binding the sid to the phone.
        if (!vc.isEmpty()) {
            checkPhone(phone);
            if (u != null) throw new Fail("02", "该手机号已注册");
            if (pwd.length() < 6) throw new Fail("01", "密码至少6位");
            // The code is checked only after the other checks pass, so an earlier rejection does
            // not use it up.
            useCode(phone, "01", vc);
            u = new User();
            u.phone = phone; u.pwd = pwd;
            users.put(phone, u);
        } else if (u == null) {
            throw new Fail("03", "该手机号未注册");
        } else if (!u.pwd.equals(pwd)) {
            throw new Fail("05", "手机号或密码错误");
        }
        // A later Activation with the same sid binds the device to the new phone instead.
        devices.put(sid, phone);
        return ok();
    }

    JSONObject sign(Map<String, String> q) {
        // Only a sid bound by Activation can sign in. Each call issues a new 32-character key and
        // leaves older ones valid.
        String sid = need(q, "sid"), phone = devices.get(sid);
        if (phone == null) throw new Fail("06", "设备未登录，请先登录");
        String k = hex(16);
        keys.put(k, new Key(phone, sid));
        JSONObject r = put(ok(), "temp_key", k, "phone", phone);
        String sv = q.getOrDefault("sver", "").trim();
        // sver "0" (MainActivity's re-sign) names no version: no upgrade check
        if (!sv.isEmpty() && !sv.equals("0") && cmpVer(sv, latest) < 0)
            put(r, "return_code", "10", "error_mess", "发现新版本" + latest, "upgrade_url", BASE + "upgrade?ver=" + latest);
        return r;
    }

    JSONObject signOut(Map<String, String> q) {
        // Logs the device out: its sid binding and every temp key issued to that sid are removed,
        // so its next Sign fails with "06".
        Key k = keys.get(q.get("tkey"));
        if (k == null) throw new Fail("07", "登录已失效，请重新登录");
        devices.remove(k.sid);
        keys.values().removeIf(x -> x.sid.equals(k.sid));
        return ok();
    }

    JSONObject requestsPwd(Map<String, String> q) {
        String phone = need(q, "phone");
        if (!users.containsKey(phone)) throw new Fail("03", "该手机号未注册");
        useCode(phone, "11", need(q, "verify_c"));
        // The reset key is a token separate from temp keys; ChangePwd accepts either kind.
        String t = hex(16);
        resetKeys.put(t, phone);
        return put(ok(), "tkey", t);
    }

    JSONObject changePwd(Map<String, String> q) {
        // new_pwd is not trimmed, unlike parameters read through need.
        String t = need(q, "tkey"), np = q.getOrDefault("new_pwd", "");
        if (np.length() < 6) throw new Fail("01", "新密码至少6位");
        String phone = resetKeys.get(t);
        // Without a reset key, the tkey must be a login key, and both the old password and an "02"
        // code are required.
        if (phone == null) {
            Key k = keys.get(t);
            if (k == null) throw new Fail("07", "登录已失效，请重新登录");
            if (!users.get(k.phone).pwd.equals(q.get("old_pwd"))) throw new Fail("05", "原密码错误");
            useCode(k.phone, "02", q.get("verify_c"));
            phone = k.phone;
        }
        // A reset key works only once. Removing a login key from resetKeys changes nothing.
        resetKeys.remove(t);
        users.get(phone).pwd = np;
        return ok();
    }

    // ------------------------------------------------------------------ map calls

    JSONObject searchNearby(Map<String, String> q) {
        // lat and lng are required, and range defaults to 1000 metres. Any value that is not a
        // number fails with "01".
        double lat = real(need(q, "lat")), lng = real(need(q, "lng"));
        double range = q.containsKey("range") ? real(q.get("range")) : 1000;
        if (Double.isNaN(lat) || Double.isNaN(lng) || Double.isNaN(range)) throw new Fail("01", "坐标参数不正确");
        List<Object[]> found = new ArrayList<>();
        for (Lot l : lots.values()) {
            double d = dist(lat, lng, l.lat, l.lng);
            if (d <= range) found.add(new Object[]{d, l});
        }
        // Lots within range are listed nearest first, with distance rounded to whole metres.
        found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        JSONArray a = new JSONArray();
        for (Object[] f : found) {
            Lot l = (Lot) f[1];
            int parked = 0;
            // b_seat is total seats minus used minus the stops in this lot now, never below 0.
            // Example: 50 seats, 10 used and 3 parked gives 37.
            for (Stop s : stops) if (s.lot.equals(l.id)) parked++;
            a.put(J("p_id", l.id, "p_name", l.name, "p_adr", l.j.optString("p_adr"), "p_type", l.j.optString("p_type"),
                    "m_lng", l.j.optString("m_lng"), "m_lat", l.j.optString("m_lat"), "distance", (int) Math.round((Double) f[0]),
                    "u_state", l.j.optString("u_state"), "b_seat", Math.max(0, l.tSeat - l.used - parked), "t_seat", l.tSeat,
                    "work_times", l.j.optString("work_times"), "park_no", l.j.optString("park_no"), "f_st", feeText(l)));
        }
        return put(ok(), "park_list", a);
    }

    JSONObject searchPlace(Map<String, String> q) {
        String s = q.getOrDefault("sadr", "").trim();
        double lat = real(q.getOrDefault("lat", "")), lng = real(q.getOrDefault("lng", ""));
        List<JSONObject> l = new ArrayList<>();
        // An empty sadr matches every place, because contains("") is true. Without usable
        // coordinates the file order is kept.
        for (JSONObject p : places) if (p.optString("place_name").contains(s)) l.add(p);
        if (!Double.isNaN(lat) && !Double.isNaN(lng))
            l.sort((a, b) -> Double.compare(dist(lat, lng, real(a.optString("lat")), real(a.optString("lng"))),
                    dist(lat, lng, real(b.optString("lat")), real(b.optString("lng")))));
        JSONArray a = new JSONArray();
        for (JSONObject p : l)
            a.put(J("place_name", p.optString("place_name"), "address", p.optString("address"), "lat", p.optString("lat"), "lng", p.optString("lng")));
        return put(ok(), "adr_list", a);
    }

    // ------------------------------------------------------------------ parking calls

    JSONObject scanQrcode(Map<String, String> q) {
        User u = auth(q);
        Stop s = null;
        // A scanned ticket takes precedence over car and ct. If several stops carry the same
        // ticket, the last one wins.
        String scan = q.getOrDefault("scan", "").trim();
        if (!scan.isEmpty()) {
            for (Stop x : stops) if (x.ticket.equals(scan)) s = x;
            if (s == null) throw new Fail("08", "无效的停车凭证");
        } else {
            s = stopOf(need(q, "car"), need(q, "ct"));
            if (s == null) throw new Fail("08", "未找到该车辆的在停记录");
        }
        // Scanning makes the user follow the car and sends them push "01".
        u.follows.add(key(s.car, s.ct));
        push(u.phone, "01", String.format("您关注的车辆%s于%s停入%s，泊位%s", s.car, hm(s.arrive), lots.get(s.lot).name, s.seat));
        return put(ok(), "scan_type", "01", "trans_obj", stopCert(s, u));
    }

    JSONObject parkedOf(User u, boolean common) {
        JSONArray a = new JSONArray();
        for (Stop s : stops) {
            String k = key(s.car, s.ct);
            if (common ? u.common.containsKey(k) : u.follows.contains(k)) a.put(stopCert(s, u));
        }
        return put(ok(), "trans_obj", a);
    }

    JSONObject pushLeave(Map<String, String> q) {
        User u = auth(q);
        // Lists today's departures, from local midnight on, of cars the user has, newest first.
        // pay_batchno and pay_hostls repeat the batch and the stop's host_ls.
        long today = midnight(now());
        List<Rec> l = new ArrayList<>();
        for (Rec r : recs) if (r.depart >= today && has(u, key(r.car, r.ct))) l.add(r);
        l.sort((a, b) -> Long.compare(b.depart, a.depart));
        JSONArray a = new JSONArray();
        for (Rec r : l) a.put(put(leaveCert(r), "pay_batchno", r.batch, "pay_hostls", r.stopLs));
        return put(ok(), "trans_obj", a);
    }

    Order order(String phone, long stopLs, int amount) {
        Order o = new Order();
        o.ls = ++seq; o.phone = phone; o.stopLs = stopLs; o.amount = amount;
        orders.put(o.ls, o);
        return o;
    }

    /** The car leaves its lot: a past record is written and its users get push "02". */
    Rec depart(Stop s, int fee) {
        // Once the stop is removed, its host_ls resolves through recOfStop to the record made
        // here.
        stops.remove(s);
        Rec r = new Rec();
        r.ls = ++seq; r.batch = s.batch; r.stopLs = s.ls; r.car = s.car; r.ct = s.ct; r.depict = s.depict;
        r.lot = s.lot; r.seat = s.seat; r.oper = s.oper; r.type = s.type;
        // A departure through this method is recorded as fully paid with the given fee.
        r.arrive = s.arrive; r.depart = now(); r.fee = fee; r.paid = fee;
        recs.add(r);
        String msg = String.format("您的车辆%s已于%s驶离%s", s.car, hm(r.depart), lots.get(s.lot).name);
        // Push "02" goes to every user who follows or bound the car, not only the caller.
        for (User x : users.values()) if (has(x, key(s.car, s.ct))) push(x.phone, "02", msg);
        return r;
    }

    JSONObject leaveCreate(Map<String, String> q) {
        User u = auth(q);
        // hostls may name a current stop or a finished one. A finished one returns its record with
        // is_stop "00" and changes nothing.
        long ls = num(q, "hostls");
        Stop s = stopBy(ls);
        if (s == null) {
            Rec r = recOfStop(ls);
            if (r == null) throw new Fail("08", "未找到该停车记录");
            mine(u, r.car, r.ct);
            return put(ok(), "batch_no", r.batch, "host_ls", r.stopLs, "is_stop", "00", "stop_trans", leaveCert(r));
        }
        mine(u, s.car, s.ct);
        Lot l = lots.get(s.lot);
        Oper o = opers.get(s.oper);
        long t = now();
        // Example: arrived 130 minutes ago, free 15, rate 200 gives fee (115+59)/60 = 2 hours =
        // 400. With prepay 100, due is 300, and with 500 in arrears the order is for 800. A prepay
        // above the fee makes due 0; the excess is not returned.
        int mins = (int) ((t - s.arrive) / MIN), fee = fee(l, mins), due = Math.max(0, fee - s.prepay);
        List<Rec> arr = arrears(s.car, s.ct);
        int owed = owed(arr);
        JSONObject r = put(ok(), "batch_no", s.batch, "host_ls", s.ls);
        // The car leaves at once only when nothing is due and there are no arrears. Otherwise the
        // stop stays and an order is made, a new one on each call.
        if (due + owed == 0) return put(r, "is_stop", "00", "stop_trans", leaveCert(depart(s, fee)));
        Order ord = order(u.phone, s.ls, due + owed);
        return put(r, "is_stop", "01", "stop_trans", J("pay_hostls", ord.ls, "park_id", l.id, "stop_type", s.type,
                "seat_no", s.seat, "car_type", s.ct, "car_license", s.car, "arrive_time", fmt(s.arrive),
                "depark_time", fmt(t), "stop_times", mins, "pay_should_pay", fee, "oper_id", o.id, "oper_code", o.code,
                "terminal_id", l.terminal, "pay_flag", "未缴费", "pay_amount", due + owed, "park_name", l.name,
                "plm_name", o.name, "plm_phone", o.phone, "plm_url", photo(o), "car_depict", s.depict,
                "fee_depict", feeText(l), "is_arrears", arr.isEmpty() ? "0" : "1", "arrears_nums", arr.size(),
                "arrears_amount", owed, "arrears_list", arrearsList(arr), "management", l.mgmt, "monitor_tel", l.tel));
    }

    JSONObject wxPayCreate(Map<String, String> q) throws Exception {
        User u = auth(q);
        Order o = orders.get(num(q, "hostls"));
        // An order that belongs to another phone is answered as if it did not exist.
        if (o == null || !o.phone.equals(u.phone)) throw new Fail("08", "支付订单不存在");
        String nonce = hex(16), ts = String.valueOf(now() / 1000);
        // Each call gives the order a new prepay id: "wx", the local time and 16 hex characters.
        o.prepayId = "wx" + fmt(now()) + hex(8);
        // The parameters in alphabetical key order as key=value joined by '&', followed by "&key="
        // and the merchant key. This string is hashed with MD5 and written as uppercase hex. The
        // timestamp is in seconds.
        String plain = "appid=" + appid + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partnerid
                + "&prepayid=" + o.prepayId + "&timestamp=" + ts + "&key=" + payKey;
        StringBuilder sig = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(plain.getBytes(UTF8))) sig.append(String.format("%02X", b));
        return put(ok(), "pay_hostls", String.valueOf(o.ls), "appid", appid, "xtimestamp", ts, "nonce_str", nonce,
                "partnerid", partnerid, "prepayid", o.prepayId, "package", "Sign=WXPay", "pay_sign", sig.toString());
    }

    JSONObject recoveredCreate(Map<String, String> q) {
        User u = auth(q);
        long ls = num(q, "hostls");
        Stop s = stopBy(ls);
        // As in leaveCreate, hostls may name a current stop or a record; only the car's arrears
        // count, not the current stay.
        Rec rec = s == null ? recOfStop(ls) : null;
        if (s == null && rec == null) throw new Fail("08", "未找到该停车记录");
        String car = s != null ? s.car : rec.car, ct = s != null ? s.ct : rec.ct;
        Lot l = lots.get(s != null ? s.lot : rec.lot);
        mine(u, car, ct);
        List<Rec> arr = arrears(car, ct);
        int owed = owed(arr);
        // An order is made only when something is owed; otherwise pay_hostls is 0.
        long pay = owed > 0 ? order(u.phone, ls, owed).ls : 0;
        return put(ok(), "batch_no", s != null ? s.batch : rec.batch, "pay_hostls", pay, "car_type", ct, "car_license", car,
                "car_depict", s != null ? s.depict : rec.depict, "is_arrears", arr.isEmpty() ? "0" : "1",
                "arrears_nums", arr.size(), "arrears_amount", owed, "arrears_list", arrearsList(arr),
                "management", l.mgmt, "monitor_tel", l.tel);
    }

    // ------------------------------------------------------------------ common cars, records, operators

    JSONObject commonBinding(Map<String, String> q) {
        User u = auth(q);
        // The plate is upper-cased here and again in key, so binding ignores case. The type comes
        // from cty, not ct.
        String car = need(q, "car").toUpperCase(), ct = need(q, "cty"), k = key(car, ct);
        if (u.common.containsKey(k)) throw new Fail("09", "该车辆已是常用车");
        Stop s = stopOf(car, ct);
        // A parked car keeps its stop's description, and push "11" asks the user to confirm the
        // bound car.
        u.common.put(k, s != null ? s.depict : depict(ct));
        if (s != null)
            push(u.phone, "11", String.format("您的常用车辆%s正停在%s泊位%s，请确认", car, lots.get(s.lot).name, s.seat));
        return ok();
    }

    JSONObject commonCancel(Map<String, String> q) {
        User u = auth(q);
        // remove returns null for a car that was not bound, which fails with "09".
        if (u.common.remove(key(need(q, "car"), need(q, "cty"))) == null) throw new Fail("09", "该车辆不是您的常用车");
        return ok();
    }

    JSONObject commonSearch(Map<String, String> q) {
        User u = auth(q);
        JSONArray a = new JSONArray();
        for (Map.Entry<String, String> e : u.common.entrySet()) {
            // Splits the stored key back into plate and type; the description is the map value.
            String[] k = e.getKey().split("\\|");
            a.put(J("car_license", k[0], "car_type", k[1], "car_depict", e.getValue()));
        }
        return put(ok(), "common_list", a, "management", management, "monitor_tel", monitorTel);
    }

    JSONObject recordSearch(Map<String, String> q) {
        User u = auth(q);
        String st = q.getOrDefault("st", "").trim();
        // st, if given, is a month as yyyyMM, matched against the start of the formatted departure
        // time. Without it the last 30 days are listed.
        if (!st.isEmpty() && !st.matches("\\d{6}")) throw new Fail("01", "查询月份格式不正确");
        int fi = q.containsKey("fi") && !q.get("fi").isEmpty() ? (int) num(q, "fi") : 1;
        long from = now() - 30 * DAY;
        List<Rec> l = new ArrayList<>();
        for (Rec r : recs)
            if (has(u, key(r.car, r.ct)) && (st.isEmpty() ? r.depart >= from : fmt(r.depart).startsWith(st))) l.add(r);
        l.sort((a, b) -> Long.compare(b.depart, a.depart));
        // fi is the 1-based index of the first item, with 10 items per page, and values below 1
        // count as 1. Example: for 23 records, fi 11 gives items 11 to 20 and last_num 20, and fi
        // 21 gives 3 items and last_num 23.
        int start = Math.max(fi, 1) - 1, end = Math.min(start + 10, l.size());
        JSONArray a = new JSONArray();
        for (int i = start; i < end; i++) a.put(leaveCert(l.get(i)));
        return put(ok(), "total_item", l.size(), "last_num", end, "tran_list", a);
    }

    JSONObject appraise(Map<String, String> q, boolean rating) {
        // auth only checks the login; the rating or complaint is not tied to the user.
        auth(q);
        Oper o = opers.get(need(q, "plm"));
        if (o == null) throw new Fail("08", "未找到该管理人员");
        if (rating) {
            long lv = num(q, "level");
            // A level outside 1 to 5 fails with "01". A complaint needs a non-blank cltt, but only
            // the count is kept.
            if (lv < 1 || lv > 5) throw new Fail("01", "请选择1至5星评价");
            o.ratings.add((int) lv);
        } else {
            need(q, "cltt");
            o.complaints++;
        }
        return ok();
    }

    // ------------------------------------------------------------------ operator photo (placeholder PNG)

    static byte[] png(String name) throws IOException {
        // A 48x48 RGB image. Each row is one filter byte (0, none) plus 3 bytes per pixel, 145
        // bytes. The background comes from the name's hash with 0x40 OR-ed into each channel, so
        // no channel goes below 0x40.
        int w = 48, c = name.hashCode() | 0x404040, row = w * 3 + 1;
        byte[] raw = new byte[w * row];
        for (int y = 0; y < w; y++)
            for (int x = 0; x < w; x++) {
                int dx = x - 24, hy = y - 18, by = y - 50;
                // A white figure: a head circle of radius 10 at (24,18) and a body circle of
                // radius about 19.5 at (24,50), cut off by the bottom edge.
                boolean fig = dx * dx + hy * hy < 100 || dx * dx + by * by < 380;
                int o = y * row + 1 + x * 3;
                raw[o] = (byte) (fig ? 255 : c >> 16);
                raw[o + 1] = (byte) (fig ? 255 : c >> 8);
                raw[o + 2] = (byte) (fig ? 255 : c);
            }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib format an IDAT chunk needs. Closing it finishes the
        // stream before toByteArray is read.
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(raw); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The fixed 8-byte PNG signature.
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // Width and height as 4-byte big-endian values (48 fits the low byte), bit depth 8, colour
        // type 2 (RGB), then compression, filter and interlace all 0.
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Each chunk is a length, the type, the data, then a CRC-32 over type and data. The length
     * counts only the data.
     */
    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // ------------------------------------------------------------------ push socket

    /** Type-0 frame: token, host_ls, trans_type, message as PushService reads them with GetVarStr/GetVarLong. */
    static byte[] frame(Push p) {
        // The token is the user's phone number.
        byte[] tok = p.phone.getBytes(UTF8), msg = p.text.getBytes(UTF8);
        // The message length field has three digits, so the UTF-8 message is cut to 999 bytes.
        if (msg.length > 999) msg = Arrays.copyOf(msg, 999);
        String ls = String.valueOf(p.id);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(String.format("%02d", tok.length).getBytes(UTF8));
        b.writeBytes(tok);
        // Body: a two-digit token length and the token, a two-digit id length and the id, a
        // one-digit type length and the type, then a three-digit message length and the message.
        // For push 100001 of type "01" this reads "06100001" then "201".
        b.writeBytes(String.format("%02d%s%d%s%03d", ls.length(), ls, p.type.length(), p.type, msg.length).getBytes(UTF8));
        b.writeBytes(msg);
        // An 11-byte header: byte 0 is 2, bytes 1 to 4 hold the body length big-endian, byte 5 is
        // 0x60, and bytes 6 to 10 stay 0, marking a type-0 message.
        byte[] body = b.toByteArray(), f = new byte[11 + body.length];
        f[0] = 2;
        for (int i = 0; i < 4; i++) f[1 + i] = (byte) (body.length >>> (24 - 8 * i));
        f[5] = 0x60;
        System.arraycopy(body, 0, f, 11, body.length);
        return f;
    }

    /** Heartbeat: byte 1 the id's length, the id in BCD (hex digits) from byte 2. */
    static String heartbeatId(byte[] h) {
        StringBuilder s = new StringBuilder();
        // At most 18 digits are read, from the 9 bytes at positions 2 to 10 of the header.
        // Example: length 4 with bytes 0x12 0x34 gives "1234".
        int n = Math.min(h[1] & 0xff, 18);
        for (int i = 0; i < n; i++) s.append(Character.forDigit(i % 2 == 0 ? (h[2 + i / 2] >> 4) & 15 : h[2 + i / 2] & 15, 16));
        return s.toString();
    }

    synchronized void heartbeat(Conn c, String id) {
        // Every heartbeat is answered with an 11-byte header whose only nonzero byte is the
        // leading 2.
        c.send(new byte[]{2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        String phone = null;
        // The id is compared with characters 8 to 23 of every temp key. A match binds the
        // connection to that key's phone; no match unbinds it.
        for (Map.Entry<String, Key> e : keys.entrySet()) if (e.getKey().substring(8, 24).equals(id)) phone = e.getValue().phone;
        boolean fresh = phone != null && !phone.equals(c.phone);
        c.phone = phone;
        // Undelivered pushes are resent only when the connection becomes bound to a different
        // phone, so repeated heartbeats do not repeat them.
        if (fresh) for (Push p : pushes) if (!p.done && p.phone.equals(phone)) c.send(frame(p));
    }

    /** Type-1 body "%02d token %02d host_ls 200": marks that push delivered. */
    synchronized void ack(byte[] b) {
        try {
            String s = new String(b, UTF8);
            // Example: "11", an 11-digit phone, "06", "100001", "200" gives n 11, the phone as
            // token, m 6 and id 100001; the trailing status is not checked. A malformed body is
            // only logged.
            int n = Integer.parseInt(s.substring(0, 2)), m = Integer.parseInt(s.substring(2 + n, 4 + n));
            String tok = s.substring(2, 2 + n);
            long id = Long.parseLong(s.substring(4 + n, 4 + n + m));
            // A push is marked done only if the token also matches its phone.
            for (Push p : pushes) if (p.id == id && p.phone.equals(tok)) p.done = true;
        } catch (RuntimeException e) {
            System.out.println("[parkserver] bad acknowledgement " + new String(b, UTF8));
        }
    }

    class Conn extends Thread {
        final Socket s;
        /**
         * The phone that heartbeat bound this connection to; null until a heartbeat id matches a
         * temp key.
         */
        volatile String phone;

        Conn(Socket s) { this.s = s; setDaemon(true); setName("parkserver-push"); }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] h = new byte[11];
                while (true) {
                    in.readFully(h);
                    // A header that does not start with 2 ends the connection.
                    if (h[0] != 2) break;
                    if (h[5] == 0x60 && h[1] == 0) {
                        // Byte 1 must be 0 on this path, so only bytes 2 to 4 carry the length,
                        // which keeps a body under 16 MiB.
                        byte[] body = new byte[((h[2] & 0xff) << 16) | ((h[3] & 0xff) << 8) | (h[4] & 0xff)];
                        in.readFully(body);
                        // Type-1 bodies are acknowledgements; bodies of other types are read and
                        // dropped.
                        if (h[6] == 1) ack(body);
                    } else {
                        // Any header that is not a 0x60 message with byte 1 zero is treated as a
                        // heartbeat.
                        heartbeat(this, heartbeatId(h));
                    }
                }
            } catch (IOException e) {
                // connection ended
            } finally {
                close();
            }
        }

        /**
         * Synchronized on the connection so frames from push and heartbeat do not interleave on
         * the stream. A failed write closes the connection.
         */
        synchronized void send(byte[] b) {
            try {
                s.getOutputStream().write(b);
                s.getOutputStream().flush();
            } catch (IOException e) {
                close();
            }
        }

        /**
         * Removing the connection from conns stops further pushes to it, and closing the socket
         * ends the read loop in run.
         */
        void close() {
            conns.remove(this);
            try { s.close(); } catch (IOException ignored) { }
        }
    }
}
