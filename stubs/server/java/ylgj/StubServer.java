package ylgj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * STAND-IN FOR THE APP'S BACKEND. The real server behind {@code http://203.0.113.x:8080/ylgj/...}
 * cannot be had; this small replacement, built from the app's own requests, answers every path the
 * app calls on port 8080 (or args[0]) from state kept in memory. Carriers and their cars come from
 * {@code stubs/server/carriers.json} (relative to the working directory, or
 * {@code -Dylgj.stub.carriers=PATH}). Answers are JSON with every value a string; {@code state}
 * "0" means success, otherwise {@code message} says why. SMS codes are printed to the console.
 *
 * <p>Start by hand: {@code javac -d /tmp/stub $(find stubs/server -name '*.java') && java -cp
 * /tmp/stub ylgj.StubServer [port]}; in tests: {@code StubServer s = StubServer.start(8080); ...
 * s.reset(); ... s.stop();}
 *
 * <p>Paths of the stand-in only (GET query or POST body, answers as above):
 * <ul>
 * <li>{@code /ylgj/stub/bid} requirementId, cyzId, price (optional: a fixed-price requirement's
 * price, else negotiable), weight (optional: the requirement's weight) - a carrier bids; the
 * publisher gets a message. Answers bidId.
 * <li>{@code /ylgj/stub/comment} orderId (the bidId of a confirmed bid), cyzId (optional check),
 * score 0-5 (empty: none), content, trueness, response, pay, attitude ("1" ticked) - the carrier
 * rates the publisher (shown in comment/fbz/to_me).
 * <li>{@code /ylgj/stub/order_state} bidId, orderState 0-5 (0 to pay, 1 to load, 2 on the road,
 * 3 delivered, 4 done, 5 cancelled) - the carrier side moves an order on; "4" allows rating it.
 * <li>{@code /ylgj/stub/date_only} requirementId - answers give its deliverTime as the date alone,
 * with no time after it.
 * <li>{@code /ylgj/stub/version} versionCode, versionName (both optional) - sets what
 * getFreightPublishVersion answers (default: versionCode 1, versionName "1.0", the app's own, or
 * -Dylgj.stub.versionCode / -Dylgj.stub.versionName); answers the current setting.
 * <li>{@code /ylgj/stub/pic_delay} ms - each car picture is sent ms milliseconds late (a slow
 * network).
 * <li>{@code /ylgj/stub/sms} tel - the SMS codes sent to that phone and not yet used
 * (registerCode, forgotCode).
 * <li>{@code /ylgj/stub/message} userId, message, orderId - the server sends that user a message.
 * <li>{@code /ylgj/stub/session} tel - loggedIn "1" between that user's login and logout.
 * <li>{@code /ylgj/stub/user} tel, password, state (optional, default "0") - makes a user
 * without SMS (for test setup). Answers id.
 * <li>{@code /ylgj/stub/reset} - forgets everything and reloads the carriers.
 * </ul>
 */
public class StubServer {
    static final String APK_PATH = "/ylgj/download/freightpublisher.apk";
    private static final Map<String, byte[]> CAR_IMAGES = new ConcurrentHashMap<String, byte[]>();

    private final HttpServer server;
    private final ExecutorService executor;
    private State state = new State();
    boolean verbose = Boolean.getBoolean("ylgj.stub.verbose");

    /** One request: its parameters (query string and body merged) and an uploaded file, if any. */
    static class Req {
        final Map<String, String> params = new LinkedHashMap<String, String>();
        byte[] file;
        String fileType;
        String base;

        String get(String key) {
            String v = params.get(key);
            return v == null || v.equals("null") ? "" : v;
        }

        boolean has(String key) {
            return params.get(key) != null;
        }

        int getInt(String key, int def) {
            try {
                return Integer.parseInt(get(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized void reset() {
        state = new State();
    }

    public synchronized void setVersion(int versionCode, String versionName) {
        state.versionCode = versionCode;
        state.versionName = versionName;
    }

    /** The last unused SMS code sent to tel (registration first, then forgotten password), or null. */
    public synchronized String smsCode(String tel) {
        String c = state.smsCodes.get("register:" + tel);
        return c != null ? c : state.smsCodes.get("forgot:" + tel);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer s = start(port);
        s.verbose = !"false".equals(System.getProperty("ylgj.stub.verbose"));
        System.out.println("[stub] stand-in backend on http://127.0.0.1:" + s.port() + "/ylgj/ ("
                + s.state.carriers.size() + " carriers from " + State.carrierFile().getAbsolutePath() + ")");
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().trim();
            if (verbose) {
                System.out.println("[stub] " + ex.getRequestMethod() + " " + ex.getRequestURI());
            }
            if (!path.startsWith("/ylgj/")) {
                send(ex, 404, "application/json; charset=utf-8", bytes(Accounts.fail("1", "未知路径")));
                return;
            }
            if (path.startsWith("/ylgj/pic/") || path.startsWith("/ylgj/download/")) {
                serveFile(ex, path);
                return;
            }
            Req r = read(ex);
            Map<String, Object> answer;
            synchronized (this) {
                String sub = path.substring("/ylgj".length());
                answer = stubPath(sub, r);
                if (answer == null) {
                    answer = Accounts.handle(state, sub, r);
                }
                if (answer == null) {
                    answer = Freight.handle(state, sub, r);
                }
            }
            if (answer == null) {
                send(ex, 404, "application/json; charset=utf-8", bytes(Accounts.fail("1", "未知路径")));
            } else {
                send(ex, 200, "application/json; charset=utf-8", bytes(answer));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", bytes(Accounts.fail("1", "服务器错误: " + e)));
        }
    }

    private Map<String, Object> stubPath(String sub, Req r) {
        switch (sub) {
        case "/stub/reset":
            state = new State();
            return Accounts.ok("已重置");
        case "/stub/version": {
            if (r.has("versionCode")) {
                state.versionCode = Integer.parseInt(r.get("versionCode"));
            }
            if (r.has("versionName")) {
                state.versionName = r.get("versionName");
            }
            Map<String, Object> m = Accounts.ok("");
            m.put("versionCode", String.valueOf(state.versionCode));
            m.put("versionName", state.versionName);
            return m;
        }
        case "/stub/pic_delay":
            state.picDelay = r.getInt("ms", 0);
            return Accounts.ok("");
        case "/stub/sms": {
            Map<String, Object> m = Accounts.ok("");
            String rc = state.smsCodes.get("register:" + r.get("tel"));
            String fc = state.smsCodes.get("forgot:" + r.get("tel"));
            m.put("registerCode", rc == null ? "" : rc);
            m.put("forgotCode", fc == null ? "" : fc);
            return m;
        }
        case "/stub/message":
            state.addMessage(r.get("userId"), "0", r.get("message"), r.get("orderId"));
            return Accounts.ok("");
        case "/stub/session": {
            State.User u = state.userByTel(r.get("tel"));
            Map<String, Object> m = Accounts.ok("");
            m.put("loggedIn", u != null && u.loggedIn ? "1" : "0");
            return m;
        }
        case "/stub/user": {
            if (r.get("tel").isEmpty() || r.get("password").isEmpty()) {
                return Accounts.fail("1", "需要 tel 和 password");
            }
            if (state.userByTel(r.get("tel")) != null) {
                return Accounts.fail("1", "该手机号已注册");
            }
            State.User u = Accounts.createUser(state, r.get("tel"), r.get("password"));
            if (r.has("state")) {
                u.state = r.get("state");
            }
            Map<String, Object> m = Accounts.ok("");
            m.put("id", u.id);
            return m;
        }
        default:
            return null;
        }
    }

    // ---- request reading ----

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host == null ? "127.0.0.1:" + port() : host);
        parseForm(r, ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        if (type.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(r, body, type);
            return r;
        }
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) Json.parse(text);
            for (Map.Entry<String, Object> e : m.entrySet()) {
                Object v = e.getValue();
                r.params.put(e.getKey(), v == null ? null : v instanceof String ? (String) v : Json.write(v));
            }
        } else if (text.contains("=")) {
            parseForm(r, text);
        }
        return r;
    }

    private static void parseForm(Req r, String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            r.params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(Req r, byte[] body, String type) {
        String boundary = null;
        for (String piece : type.split(";")) {
            piece = piece.trim();
            if (piece.startsWith("boundary=")) {
                boundary = piece.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] gap = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, gap, start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + gap.length;
            int dataEnd = Math.max(dataStart, next - 2);
            byte[] data = new byte[dataEnd - dataStart];
            System.arraycopy(body, dataStart, data, 0, data.length);
            String name = headerValue(headers, "name=\"");
            String filename = headerValue(headers, "filename=\"");
            if (filename != null) {
                r.file = data;
                String ct = null;
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) {
                        ct = line.substring("content-type:".length()).trim();
                    }
                }
                r.fileType = ct;
            } else if (name != null) {
                r.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerValue(String headers, String key) {
        int k = headers.indexOf(key);
        if (key.equals("name=\"")) {
            while (k > 0 && Character.isLetter(headers.charAt(k - 1))) {
                k = headers.indexOf(key, k + 1);
            }
        }
        if (k < 0) {
            return null;
        }
        int end = headers.indexOf('"', k + key.length());
        return end < 0 ? null : headers.substring(k + key.length(), end);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---- answers and files ----

    private static byte[] bytes(Map<String, Object> answer) {
        return Json.write(answer).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        readAll(ex.getRequestBody());
        if (path.equals(APK_PATH)) {
            int code;
            String name;
            synchronized (this) {
                code = state.versionCode;
                name = state.versionName;
            }
            send(ex, 200, "application/vnd.android.package-archive", apk(code, name));
            return;
        }
        String[] parts = path.split("/");
        if (path.startsWith("/ylgj/pic/car/") && parts.length == 6) {
            String cyzId = parts[4];
            Map<String, String> c;
            int delay;
            synchronized (this) {
                c = state.carriers.get(cyzId);
                delay = state.picDelay;
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            boolean front = parts[5].equals("front.png");
            if (c != null && (front || parts[5].equals("side.png"))) {
                send(ex, 200, "image/png", carImage(cyzId, c.get("color"), front));
                return;
            }
        }
        if (path.startsWith("/ylgj/pic/up/") && parts.length == 5) {
            State.Pic p;
            synchronized (this) {
                p = state.pics.get(parts[4]);
            }
            if (p != null) {
                send(ex, 200, p.type != null && p.type.startsWith("image/") ? p.type : sniff(p.data), p.data);
                return;
            }
        }
        send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static String sniff(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P') {
            return "image/png";
        }
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    /** A small zip (an APK is one) standing for the newest version's package. */
    private static byte[] apk(int code, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("README.txt"));
        zip.write(("Stand-in package of the freight publisher app, versionCode " + code + ", versionName " + name
                + ", served by the stand-in backend.\n").getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return out.toByteArray();
    }

    /** A drawn truck, seen from the front or the side, in the carrier's colour. */
    static byte[] carImage(String cyzId, String color, boolean front) throws IOException {
        String key = cyzId + (front ? "/front" : "/side");
        byte[] cached = CAR_IMAGES.get(key);
        if (cached != null) {
            return cached;
        }
        System.setProperty("java.awt.headless", "true");
        Color body;
        try {
            body = Color.decode(color);
        } catch (Exception e) {
            body = new Color(0x1565c0);
        }
        BufferedImage img = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xdfe9f3));
        g.fillRect(0, 0, 240, 160);
        g.setColor(new Color(0x9e9e9e));
        g.fillRect(0, 130, 240, 30);
        if (front) {
            g.setColor(body);
            g.fillRoundRect(50, 25, 140, 100, 16, 16);
            g.setColor(new Color(0xb3e5fc));
            g.fillRect(62, 35, 116, 40);
            g.setColor(Color.YELLOW);
            g.fillOval(60, 92, 22, 14);
            g.fillOval(158, 92, 22, 14);
            g.setColor(Color.DARK_GRAY);
            g.fillRect(45, 112, 150, 12);
            g.fillRect(58, 124, 26, 16);
            g.fillRect(156, 124, 26, 16);
        } else {
            g.setColor(body.darker());
            g.fillRect(20, 35, 140, 80);
            g.setColor(body);
            g.fillRoundRect(160, 55, 60, 60, 12, 12);
            g.setColor(new Color(0xb3e5fc));
            g.fillRect(185, 62, 28, 22);
            g.setColor(Color.DARK_GRAY);
            g.setStroke(new BasicStroke(3));
            g.drawLine(20, 115, 220, 115);
            for (int x : new int[] {40, 75, 190}) {
                g.fillOval(x, 105, 28, 28);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        byte[] png = out.toByteArray();
        CAR_IMAGES.put(key, png);
        return png;
    }
}
