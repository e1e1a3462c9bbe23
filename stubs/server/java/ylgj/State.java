package ylgj;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the app's backend (not the real server): everything it knows, kept in
 * memory. Carriers come from the data file (see {@link #carrierFile()}); users, requirements,
 * bids, ratings, messages and uploaded pictures are made by the requests. All access goes through
 * {@code synchronized (state)} in {@link StubServer}.
 */
public class State {

    static class User {
        String id, tel, password, createDate;
        String state = "0";
        /** "" until an identity is submitted, then "person" or "company". */
        String identity = "";
        String name = "", idCard = "", businessName = "", qyContact = "", invatiCode = "";
        /** upload flag (identityCard, identityCardBackside, businessLicense, zzjgImg) to picture id */
        Map<String, String> pics = new LinkedHashMap<String, String>();
        Set<String> follows = new LinkedHashSet<String>();
        Set<String> fleet = new LinkedHashSet<String>();
        boolean loggedIn;
    }

    static class Requirement {
        String id, fbzId, createDate;
        /** "0" open, "2" cancelled */
        String reqState = "0";
        Map<String, String> f = new LinkedHashMap<String, String>();
        String pic1 = "", pic2 = "";
        /** what answers put after the date of deliverTime ("" after stub/date_only) */
        String time = " 00:00:00";
    }

    static class Bid {
        String id, reqId, cyzId, price, weight, bidDate, confirmDate = "";
        /** "0" waiting, "1" confirmed (an order), "2" void (requirement cancelled) */
        String state = "0";
        /** order progress once confirmed: 0 to pay, 1 to load, 2 on the road, 3 delivered, 4 done, 5 cancelled */
        String orderState = "";
        String isComment = "0";
        String isCyzComment = "0";
    }

    static class Comment {
        String id, orderId, fbzId, cyzId, score, content, createDate;
        /** true: the publisher rates the carrier; false: the carrier rates the publisher */
        boolean fromFbz;
        String trueness = "0", response = "0", service = "0", onTime = "0", pay = "0", attitude = "0";
    }

    static class Msg {
        String id, userId, fromUserId, createDate, message, orderId;
        String state = "0";
        boolean pushed;
    }

    static class Pic {
        byte[] data;
        String type;
    }

    final Map<String, Map<String, String>> carriers = new LinkedHashMap<String, Map<String, String>>();
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, Requirement> reqs = new LinkedHashMap<String, Requirement>();
    final Map<String, Bid> bids = new LinkedHashMap<String, Bid>();
    final List<Comment> comments = new ArrayList<Comment>();
    final List<Msg> msgs = new ArrayList<Msg>();
    final Map<String, Pic> pics = new LinkedHashMap<String, Pic>();
    final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();
    /** purpose + ":" + tel to the last SMS code sent */
    final Map<String, String> smsCodes = new LinkedHashMap<String, String>();
    /** tel to the validateCode handed out by fbz/forgot_password */
    final Map<String, String> resetCodes = new LinkedHashMap<String, String>();
    int versionCode;
    String versionName;
    /** Milliseconds the stand-in waits before sending a car picture (a slow network); 0 after a reset. */
    int picDelay;
    private int nextId = 1;

    State() {
        loadCarriers();
        versionCode = Integer.getInteger("ylgj.stub.versionCode", 1);
        versionName = System.getProperty("ylgj.stub.versionName", "1.0");
    }

    String newId() {
        return String.valueOf(nextId++);
    }

    static File carrierFile() {
        return new File(System.getProperty("ylgj.stub.carriers", "stubs/server/carriers.json"));
    }

    @SuppressWarnings("unchecked")
    private void loadCarriers() {
        File file = carrierFile();
        String text;
        try {
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("carrier data file not readable: " + file.getAbsolutePath()
                    + " (run from the project root or set -Dylgj.stub.carriers=PATH)", e);
        }
        for (Object o : (List<Object>) ((Map<String, Object>) Json.parse(text)).get("carriers")) {
            Map<String, String> c = new LinkedHashMap<String, String>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                c.put(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
            }
            carriers.put(c.get("cyzId"), c);
        }
    }

    User userById(String id) {
        return id == null ? null : users.get(id);
    }

    User userByTel(String tel) {
        for (User u : users.values()) {
            if (u.tel.equals(tel)) {
                return u;
            }
        }
        return null;
    }

    Map<String, String> carrierByTel(String tel) {
        for (Map<String, String> c : carriers.values()) {
            if (c.get("tel").equals(tel)) {
                return c;
            }
        }
        return null;
    }

    void addMessage(String userId, String fromUserId, String text, String orderId) {
        Msg m = new Msg();
        m.id = newId();
        m.userId = userId;
        m.fromUserId = fromUserId;
        m.message = text;
        m.orderId = orderId;
        m.createDate = now();
        msgs.add(m);
    }

    int unread(String userId) {
        int n = 0;
        for (Msg m : msgs) {
            if (m.userId.equals(userId) && m.state.equals("0")) {
                n++;
            }
        }
        return n;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /** "12.0" gives "12", "4.25" gives "4.3"; anything not a number gives "". */
    static String num(double d) {
        if (Double.isNaN(d)) {
            return "";
        }
        double r = Math.round(d * 10) / 10.0;
        return r == Math.rint(r) ? String.valueOf((long) r) : String.valueOf(r);
    }

    static double parse(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return Double.NaN;
        }
    }
}
