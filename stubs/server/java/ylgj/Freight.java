package ylgj;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ylgj.State.Bid;
import ylgj.State.Comment;
import ylgj.State.Requirement;
import ylgj.State.User;

/**
 * Part of the stand-in for the app's backend (not the real server): carriers and their cars (from
 * the data file), follows and the publisher's fleet, requirements, bids and orders, ratings, and
 * the carrier-side actions that only the stand-in offers (stub/bid, stub/comment,
 * stub/order_state). Counters and scores shown for a carrier are the data file's values plus what
 * happened here: tradeNum adds its confirmed orders, collectionNum its followers, and the scores
 * average the file's ratings (counted as goodNum+justsoNum+commNum ratings) with the publishers'
 * ratings. A rating's sub-scores in stars are its overall score when the box was ticked, else 0.
 */
class Freight {
    static final String[] REQ_KEYS = {"startAddress", "arriveAddress", "startAddressDetail", "startLatitude",
            "arriveAddressDetail", "arriveLatitude", "deliverTime", "arriveLimit", "deliverUsername", "deliverPhone",
            "arriveUsername", "arrivePhone", "carType", "carLoad", "carVolume", "priceType", "payType", "price",
            "goodsName", "goodsRemark", "weight", "volume", "carLength", "publishScope", "isNeedInvoice",
            "isNeedUnload"};

    static Map<String, Object> handle(State st, String path, StubServer.Req r) {
        switch (path) {
        case "/user/allcars": return allCars(st, r);
        case "/user/car/detail": return carDetail(st, r);
        case "/user/follow": return follow(st, r);
        case "/user/follow_list": return followList(st, r);
        case "/user/fbz/convey": return convey(st, r);
        case "/user/fbz/add_convey": return addConvey(st, r);
        case "/user/fbz/del_convey": return delConvey(st, r);
        case "/user/fbz/publish_requirement": return publish(st, r);
        case "/user/fbz/add_requirement_pic": return addRequirementPic(st, r);
        case "/order/requirement/detail": return requirementDetail(st, r);
        case "/user/fbz/modifyReq": return modify(st, r);
        case "/user/fbz/checkReqEdit": return checkEdit(st, r);
        case "/user/fbz/cancelReq": return cancel(st, r);
        case "/order/fbz/my_requirement": return myRequirements(st, r);
        case "/order/fbz/requirement_bid": return requirementBids(st, r);
        case "/order/fbz/confirm_bid": return confirmBid(st, r);
        case "/order/fbz/fbz_view_bid_detail": return bidDetail(st, r);
        case "/order/fbz/available_bid": return orders(st, r, true);
        case "/order/fbz/all_bid": return orders(st, r, false);
        case "/req/fbz/needConfirmReq": return needConfirm(st, r);
        case "/comment/fbz/comment": return comment(st, r);
        case "/comment/fbz/from_me": return comments(st, r, true);
        case "/comment/fbz/to_me": return comments(st, r, false);
        case "/stub/bid": return stubBid(st, r);
        case "/stub/comment": return stubComment(st, r);
        case "/stub/order_state": return stubOrderState(st, r);
        case "/stub/date_only": return stubDateOnly(st, r);
        default: return null;
        }
    }

    private static Map<String, Object> ok(String message) {
        return Accounts.ok(message);
    }

    private static Map<String, Object> fail(String message) {
        return Accounts.fail("1", message);
    }

    // ---- carriers ----

    static String b64(String path) {
        return Base64.getEncoder().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    private static String stripCity(String city) {
        city = city.trim();
        return city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
    }

    private static int confirmedOrders(State st, String cyzId) {
        int n = 0;
        for (Bid b : st.bids.values()) {
            if (b.cyzId.equals(cyzId) && b.state.equals("1")) {
                n++;
            }
        }
        return n;
    }

    private static int followers(State st, String cyzId) {
        int n = 0;
        for (User u : st.users.values()) {
            if (u.follows.contains(cyzId)) {
                n++;
            }
        }
        return n;
    }

    private static int baseInt(Map<String, String> c, String key) {
        double d = State.parse(c.get(key) == null ? "" : c.get(key));
        return Double.isNaN(d) ? 0 : (int) d;
    }

    static Map<String, Object> carJson(State st, Map<String, String> c, String fbzId) {
        String id = c.get("cyzId");
        Map<String, Object> j = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, String> e : c.entrySet()) {
            if (!e.getKey().equals("color")) {
                j.put(e.getKey(), e.getValue());
            }
        }
        j.put("id", id);
        j.put("cyzTel", c.get("tel"));
        j.put("carLicense", c.get("license"));
        j.put("carLength", c.get("vlength"));
        j.put("latitude", c.get("position"));
        j.put("carFrontImg", b64("/pic/car/" + id + "/front.png"));
        j.put("carSideImg", b64("/pic/car/" + id + "/side.png"));
        j.put("tradeNum", String.valueOf(baseInt(c, "tradeNum") + confirmedOrders(st, id)));
        j.put("collectionNum", String.valueOf(baseInt(c, "collectionNum") + followers(st, id)));

        int good = baseInt(c, "goodNum"), justso = baseInt(c, "justsoNum"), comm = baseInt(c, "commNum");
        int n = good + justso + comm;
        double score = State.parse(c.get("score")) * n, resp = State.parse(c.get("responseScore")) * n;
        double serv = State.parse(c.get("serviceScore")) * n, truth = State.parse(c.get("truenessScore")) * n;
        for (Comment k : st.comments) {
            if (!k.fromFbz || !k.cyzId.equals(id)) {
                continue;
            }
            int s = (int) State.parse(k.score);
            if (s >= 4) good++;
            else if (s == 3) justso++;
            else comm++;
            n++;
            score += s;
            resp += "1".equals(k.response) ? s : 0;
            serv += "1".equals(k.service) ? s : 0;
            truth += "1".equals(k.trueness) ? s : 0;
        }
        j.put("goodNum", String.valueOf(good));
        j.put("justsoNum", String.valueOf(justso));
        j.put("commNum", String.valueOf(comm));
        j.put("score", n == 0 ? "0" : State.num(score / n));
        j.put("commentScore", j.get("score"));
        j.put("responseScore", n == 0 ? "0" : State.num(resp / n));
        j.put("serviceScore", n == 0 ? "0" : State.num(serv / n));
        j.put("truenessScore", n == 0 ? "0" : State.num(truth / n));
        User u = st.userById(fbzId);
        j.put("followState", u != null && u.follows.contains(id) ? "1" : "0");
        j.put("inConvey", u != null && u.fleet.contains(id) ? "1" : "0");
        return j;
    }

    private static Map<String, Object> allCars(State st, StubServer.Req r) {
        String city = stripCity(r.get("city"));
        List<Object> cars = new ArrayList<Object>();
        for (Map<String, String> c : st.carriers.values()) {
            if (city.isEmpty() || stripCity(c.get("city")).equals(city)) {
                cars.add(carJson(st, c, r.get("fbzId")));
            }
        }
        Map<String, Object> m = ok("");
        m.put("cars", cars);
        return m;
    }

    private static Map<String, Object> carDetail(State st, StubServer.Req r) {
        Map<String, String> c = st.carriers.get(r.get("cyzId"));
        if (c == null) {
            return fail("车辆不存在");
        }
        Map<String, Object> m = ok("");
        m.put("carDetail", carJson(st, c, r.get("fbzId")));
        return m;
    }

    private static Map<String, Object> follow(State st, StubServer.Req r) {
        User u = st.userById(r.get("followId"));
        if (u == null) {
            return fail("请先登录");
        }
        String cyzId = r.get("followedId");
        if (!st.carriers.containsKey(cyzId)) {
            return fail("车辆不存在");
        }
        String want = r.get("state");
        boolean on = want.equals("1") || (!want.equals("0") && !u.follows.contains(cyzId));
        if (on) {
            u.follows.add(cyzId);
        } else {
            u.follows.remove(cyzId);
        }
        Map<String, Object> m = ok(on ? "关注成功" : "已取消关注");
        m.put("followState", on ? "1" : "0");
        m.put("collectionNum", carJson(st, st.carriers.get(cyzId), u.id).get("collectionNum"));
        return m;
    }

    private static List<Object> page(List<Object> all, StubServer.Req r) {
        int limit = r.getInt("limit", all.size());
        int from = (Math.max(r.getInt("pageNumber", 1), 1) - 1) * limit;
        List<Object> list = new ArrayList<Object>();
        for (int k = from; k < all.size() && k < from + limit; k++) {
            list.add(all.get(k));
        }
        return list;
    }

    private static Map<String, Object> followList(State st, StubServer.Req r) {
        User u = st.userById(r.has("id") ? r.get("id") : r.get("fbzId"));
        if (u == null) {
            return fail("用户不存在");
        }
        List<Object> all = new ArrayList<Object>();
        for (String id : u.follows) {
            all.add(carJson(st, st.carriers.get(id), u.id));
        }
        Map<String, Object> m = ok("");
        m.put("follows", page(all, r));
        return m;
    }

    private static Map<String, Object> convey(State st, StubServer.Req r) {
        User u = st.userById(r.get("fbzId"));
        if (u == null) {
            return fail("用户不存在");
        }
        List<Object> all = new ArrayList<Object>();
        for (String id : u.fleet) {
            all.add(carJson(st, st.carriers.get(id), u.id));
        }
        Map<String, Object> m = ok("");
        m.put("convey", all);
        return m;
    }

    private static Map<String, Object> addConvey(State st, StubServer.Req r) {
        User u = st.userById(r.get("fbzId"));
        if (u == null) {
            return fail("用户不存在");
        }
        if (!u.state.equals("2") && !u.state.equals("3")) {
            return fail("请先认证信息");
        }
        Map<String, String> c = st.carrierByTel(r.get("cyzTel"));
        if (c == null) {
            return Accounts.fail("2", "该手机号尚未注册为司机");
        }
        if (!u.fleet.add(c.get("cyzId"))) {
            return fail("该车辆已在您的车队中");
        }
        return ok("添加成功");
    }

    private static Map<String, Object> delConvey(State st, StubServer.Req r) {
        User u = st.userById(r.get("fbzId"));
        Map<String, String> c = st.carrierByTel(r.get("cyzTel"));
        if (u == null || c == null || !u.fleet.remove(c.get("cyzId"))) {
            return fail("该车辆不在您的车队中");
        }
        return ok("删除成功");
    }

    // ---- requirements ----

    private static List<Bid> bidsOf(State st, String reqId) {
        List<Bid> l = new ArrayList<Bid>();
        for (Bid b : st.bids.values()) {
            if (b.reqId.equals(reqId)) {
                l.add(b);
            }
        }
        return l;
    }

    private static boolean hasConfirmed(State st, String reqId) {
        for (Bid b : bidsOf(st, reqId)) {
            if (b.state.equals("1")) {
                return true;
            }
        }
        return false;
    }

    static Map<String, Object> reqJson(State st, Requirement q, String base) {
        Map<String, Object> j = new LinkedHashMap<String, Object>();
        j.put("id", q.id);
        j.put("requirementId", q.id);
        j.put("fbzId", q.fbzId);
        for (String k : REQ_KEYS) {
            j.put(k, q.f.get(k));
        }
        j.put("deliverTime", q.f.get("deliverTime") + q.time);
        j.put("price", "0".equals(q.f.get("priceType")) ? q.f.get("price") : "");
        j.put("invoice", q.f.get("isNeedInvoice"));
        j.put("unload", q.f.get("isNeedUnload"));
        j.put("goodsImg", q.pic1.isEmpty() ? "" : base + "/ylgj/pic/up/" + q.pic1);
        j.put("goodsImg2", q.pic2.isEmpty() ? "" : base + "/ylgj/pic/up/" + q.pic2);
        int bidNum = 0, confirmNum = 0;
        double finish = 0;
        for (Bid b : bidsOf(st, q.id)) {
            if (b.state.equals("2")) {
                continue;
            }
            bidNum++;
            if (b.state.equals("1")) {
                confirmNum++;
                double w = State.parse(b.weight);
                finish += Double.isNaN(w) ? 0 : w;
            }
        }
        j.put("bidNum", String.valueOf(bidNum));
        j.put("confirmNum", String.valueOf(confirmNum));
        j.put("finishWeight", State.num(finish));
        j.put("reqState", q.reqState);
        j.put("createDate", q.createDate);
        return j;
    }

    /** Checks and stores the requirement fields of a publish or modify body; null when fine. */
    private static String readRequirement(Requirement q, StubServer.Req r, boolean all) {
        Map<String, String> f = new LinkedHashMap<String, String>(q.f);
        for (String k : REQ_KEYS) {
            if (all || r.has(k)) {
                f.put(k, r.get(k));
            }
        }
        String date = f.get("deliverTime").trim();
        f.put("deliverTime", date.indexOf(' ') > 0 ? date.substring(0, date.indexOf(' ')) : date);
        if (f.get("startAddress").isEmpty()) return "请填写出发地";
        if (f.get("arriveAddress").isEmpty()) return "请填写到达地";
        if (f.get("goodsName").isEmpty()) return "请填写货物的名称";
        if (f.get("weight").isEmpty()) return "请填写货物的重量";
        if (f.get("deliverTime").isEmpty()) return "请填写发货时间";
        if (!f.get("carType").matches("\\d+")) return "请选择车型";
        if (f.get("priceType").isEmpty()) f.put("priceType", "1");
        if (f.get("priceType").equals("0") && f.get("price").isEmpty()) return "一口价需要准确价格";
        if (!f.get("publishScope").equals("1")) f.put("publishScope", "0");
        if (!f.get("isNeedInvoice").equals("1")) f.put("isNeedInvoice", "0");
        if (!f.get("isNeedUnload").equals("1")) f.put("isNeedUnload", "0");
        q.f = f;
        return null;
    }

    private static Map<String, Object> publish(State st, StubServer.Req r) {
        User u = st.userById(r.get("fbzId"));
        if (u == null) {
            return fail("请先登录");
        }
        if (!u.state.equals("2") && !u.state.equals("3")) {
            return fail("请先认证信息");
        }
        Requirement q = new Requirement();
        String err = readRequirement(q, r, true);
        if (err != null) {
            return fail(err);
        }
        q.id = st.newId();
        q.fbzId = u.id;
        q.createDate = State.now();
        st.reqs.put(q.id, q);
        Map<String, Object> m = ok("发布成功");
        m.put("requirementId", q.id);
        return m;
    }

    private static Map<String, Object> addRequirementPic(State st, StubServer.Req r) {
        Requirement q = st.reqs.get(r.get("requirementId"));
        if (q == null) {
            return fail("需求不存在");
        }
        if (r.file == null || r.file.length == 0) {
            return fail("没有收到图片");
        }
        String id = Accounts.storePic(st, r);
        if (r.get("flag").equals("2")) {
            q.pic2 = id;
        } else {
            q.pic1 = id;
        }
        Map<String, Object> m = ok("上传成功");
        m.put("url", r.base + "/ylgj/pic/up/" + id);
        return m;
    }

    private static Map<String, Object> requirementDetail(State st, StubServer.Req r) {
        Requirement q = st.reqs.get(r.get("id"));
        if (q == null) {
            return fail("需求不存在");
        }
        Map<String, Object> m = reqJson(st, q, r.base);
        m.put("state", "0");
        return m;
    }

    /** The publisher's own requirement that may still change; null with the reason in err[0]. */
    private static Requirement editable(State st, String reqId, String fbzId, String[] err) {
        Requirement q = st.reqs.get(reqId);
        if (q == null || !q.fbzId.equals(fbzId)) {
            err[0] = "需求不存在";
            return null;
        }
        if (q.reqState.equals("2")) {
            err[0] = "需求已取消";
            return null;
        }
        if (hasConfirmed(st, q.id)) {
            err[0] = "已有承运人接单，不能修改或取消";
            return null;
        }
        return q;
    }

    private static Map<String, Object> checkEdit(State st, StubServer.Req r) {
        String[] err = new String[1];
        return editable(st, r.get("reqId"), r.get("fbzId"), err) == null ? fail(err[0]) : ok("可以修改");
    }

    private static Map<String, Object> modify(State st, StubServer.Req r) {
        String[] err = new String[1];
        Requirement q = editable(st, r.get("id"), r.get("fbzId"), err);
        if (q == null) {
            return fail(err[0]);
        }
        String bad = readRequirement(q, r, false);
        if (bad != null) {
            return fail(bad);
        }
        Map<String, Object> m = ok("修改成功");
        m.put("requirementId", q.id);
        return m;
    }

    private static Map<String, Object> cancel(State st, StubServer.Req r) {
        String[] err = new String[1];
        Requirement q = editable(st, r.get("reqId"), r.get("fbzId"), err);
        if (q == null) {
            return fail(err[0]);
        }
        q.reqState = "2";
        for (Bid b : bidsOf(st, q.id)) {
            b.state = "2";
        }
        return ok("需求已取消");
    }

    private static Map<String, Object> myRequirements(State st, StubServer.Req r) {
        List<Object> list = new ArrayList<Object>();
        for (Requirement q : st.reqs.values()) {
            if (q.fbzId.equals(r.get("fbzId")) && !q.reqState.equals("2")) {
                list.add(reqJson(st, q, r.base));
            }
        }
        Collections.reverse(list);
        Map<String, Object> m = ok("");
        m.put("requirements", list);
        return m;
    }

    // ---- bids and orders ----

    static Map<String, Object> bidJson(State st, Bid b, String base) {
        Requirement q = st.reqs.get(b.reqId);
        Map<String, String> c = st.carriers.get(b.cyzId);
        Map<String, Object> car = carJson(st, c, q.fbzId);
        Map<String, Object> j = new LinkedHashMap<String, Object>();
        Map<String, Object> req = reqJson(st, q, base);
        for (String k : new String[] {"fbzId", "goodsName", "weight", "price", "priceType", "startAddress",
                "startAddressDetail", "arriveAddress", "arriveAddressDetail", "deliverTime", "publishScope"}) {
            j.put(k, req.get(k));
        }
        for (String k : new String[] {"cyzId", "cyzName", "cyzTel", "tel", "license", "carLicense", "carType",
                "carLength", "vlength", "vwidth", "vheight", "carLoad", "tradeNum", "collectionNum", "score",
                "commentScore", "responseScore", "serviceScore", "truenessScore"}) {
            j.put(k, car.get(k));
        }
        j.put("bidId", b.id);
        j.put("orderId", b.id);
        j.put("requirementId", b.reqId);
        j.put("bidDate", b.bidDate);
        j.put("confirmDate", b.confirmDate);
        j.put("bidWeight", b.weight);
        j.put("bidPrice", b.price);
        j.put("payTotal", b.price);
        j.put("state", b.state);
        j.put("orderState", b.orderState);
        j.put("isComment", b.isComment);
        return j;
    }

    private static Map<String, Object> requirementBids(State st, StubServer.Req r) {
        Requirement q = st.reqs.get(r.get("requirementId"));
        if (q == null) {
            return fail("需求不存在");
        }
        Map<String, Object> m = reqJson(st, q, r.base);
        m.put("state", "0");
        List<Object> list = new ArrayList<Object>();
        for (Bid b : bidsOf(st, q.id)) {
            list.add(bidJson(st, b, r.base));
        }
        m.put("bids", list);
        return m;
    }

    private static Map<String, Object> confirmBid(State st, StubServer.Req r) {
        Bid b = st.bids.get(r.get("bidId"));
        if (b == null) {
            return fail("报价不存在");
        }
        if (b.state.equals("1")) {
            return ok("订单已确认");
        }
        Requirement q = st.reqs.get(b.reqId);
        if (b.state.equals("2") || q.reqState.equals("2")) {
            return fail("需求已取消");
        }
        b.state = "1";
        b.orderState = "0";
        b.confirmDate = State.now();
        st.addMessage(q.fbzId, "1", "您已确认承运人" + st.carriers.get(b.cyzId).get("cyzName") + "的报价，订单号"
                + b.id + "，请等待承运人装货。", b.id);
        return ok("下单成功");
    }

    private static Map<String, Object> bidDetail(State st, StubServer.Req r) {
        Bid b = st.bids.get(r.get("bidId"));
        if (b == null) {
            return fail("报价不存在");
        }
        Map<String, Object> bid = bidJson(st, b, r.base);
        Map<String, Object> m = ok("");
        m.put("requirementDetail", reqJson(st, st.reqs.get(b.reqId), r.base));
        m.put("bidDetail", bid);
        m.put("tradeNum", bid.get("tradeNum"));
        m.put("collectionNum", bid.get("collectionNum"));
        return m;
    }

    /** Orders (confirmed bids) on the publisher's requirements; running only: order state 0 to 3. */
    private static Map<String, Object> orders(State st, StubServer.Req r, boolean runningOnly) {
        List<Object> list = new ArrayList<Object>();
        for (Bid b : st.bids.values()) {
            if (!b.state.equals("1") || !st.reqs.get(b.reqId).fbzId.equals(r.get("fbzId"))) {
                continue;
            }
            if (runningOnly && (b.orderState.equals("4") || b.orderState.equals("5"))) {
                continue;
            }
            list.add(bidJson(st, b, r.base));
        }
        Collections.reverse(list);
        Map<String, Object> m = ok("");
        m.put("bids", list);
        return m;
    }

    private static Map<String, Object> needConfirm(State st, StubServer.Req r) {
        List<Requirement> mine = new ArrayList<Requirement>(st.reqs.values());
        Collections.reverse(mine);
        Map<String, Object> m = ok("");
        m.put("flag", "0");
        m.put("reqId", "");
        for (Requirement q : mine) {
            if (!q.fbzId.equals(r.get("fbzId")) || q.reqState.equals("2") || hasConfirmed(st, q.id)) {
                continue;
            }
            if (!bidsOf(st, q.id).isEmpty()) {
                m.put("flag", "1");
                m.put("reqId", q.id);
                break;
            }
        }
        return m;
    }

    // ---- ratings ----

    private static String check(StubServer.Req r, String key) {
        return r.get(key).equals("1") ? "1" : "0";
    }

    private static String stars(Comment k, String checked) {
        return checked.equals("1") ? k.score : "0";
    }

    static Map<String, Object> commentJson(State st, Comment k) {
        Bid b = st.bids.get(k.orderId);
        Requirement q = st.reqs.get(b.reqId);
        Map<String, String> c = st.carriers.get(k.cyzId);
        User u = st.userById(k.fbzId);
        Map<String, Object> j = new LinkedHashMap<String, Object>();
        j.put("id", k.id);
        j.put("orderId", k.orderId);
        j.put("fbzId", k.fbzId);
        j.put("cyzId", k.cyzId);
        j.put("cyzName", c.get("cyzName"));
        j.put("cyzTel", c.get("tel"));
        boolean company = u.identity.equals("company");
        j.put("type", company ? "0" : "1");
        j.put("businessName", u.businessName);
        j.put("fbzName", u.name.isEmpty() ? u.tel : u.name);
        j.put("score", k.score);
        j.put("commentScore", k.score);
        j.put("content", k.content);
        j.put("commentContent", k.content);
        j.put("trueness", k.trueness);
        j.put("response", k.response);
        j.put("service", k.service);
        j.put("onTime", k.onTime);
        j.put("pay", k.pay);
        j.put("attitude", k.attitude);
        j.put("commentTrueness", stars(k, k.trueness));
        j.put("commentResponse", stars(k, k.response));
        j.put("commentService", stars(k, k.service));
        j.put("commentOnTime", stars(k, k.onTime));
        j.put("commentPay", stars(k, k.pay));
        j.put("commentAttitude", stars(k, k.attitude));
        j.put("startAddress", q.f.get("startAddress"));
        j.put("arriveAddress", q.f.get("arriveAddress"));
        j.put("deliverTime", q.f.get("deliverTime") + q.time);
        j.put("goodsName", q.f.get("goodsName"));
        j.put("orderWeight", b.weight);
        j.put("orderPrice", b.price);
        j.put("createDate", k.createDate);
        return j;
    }

    private static String readScore(StubServer.Req r) {
        String s = r.get("score");
        return s.matches("[0-5]") ? s : null;
    }

    private static Map<String, Object> comment(State st, StubServer.Req r) {
        Bid b = st.bids.get(r.get("orderId"));
        if (b == null || !b.state.equals("1")) {
            return fail("订单不存在");
        }
        Requirement q = st.reqs.get(b.reqId);
        if (!q.fbzId.equals(r.get("fbzId")) || (r.has("cyzId") && !b.cyzId.equals(r.get("cyzId")))) {
            return fail("订单不存在");
        }
        if (!b.orderState.equals("4")) {
            return fail("订单完成后才能评价");
        }
        if (b.isComment.equals("1")) {
            return fail("该订单已评价");
        }
        String score = readScore(r);
        if (score == null) {
            return fail("请选择评分");
        }
        Comment k = newComment(st, b, true, score, r);
        k.service = check(r, "service");
        k.onTime = check(r, "onTime");
        b.isComment = "1";
        return ok("评价成功");
    }

    /** A stored rating of the order b, by the publisher (fromFbz) or by the carrier. */
    private static Comment newComment(State st, Bid b, boolean fromFbz, String score, StubServer.Req r) {
        Comment k = new Comment();
        k.id = st.newId();
        k.fromFbz = fromFbz;
        k.orderId = b.id;
        k.fbzId = st.reqs.get(b.reqId).fbzId;
        k.cyzId = b.cyzId;
        k.score = score;
        k.content = r.get("content");
        k.trueness = check(r, "trueness");
        k.response = check(r, "response");
        k.createDate = State.now();
        st.comments.add(k);
        return k;
    }

    private static Map<String, Object> comments(State st, StubServer.Req r, boolean fromMe) {
        List<Object> all = new ArrayList<Object>();
        for (Comment k : st.comments) {
            if (k.fromFbz == fromMe && k.fbzId.equals(r.get("fbzId"))) {
                all.add(commentJson(st, k));
            }
        }
        Collections.reverse(all);
        Map<String, Object> m = ok("");
        m.put("comments", page(all, r));
        return m;
    }

    // ---- the carrier side, stand-in only ----

    private static Map<String, Object> stubBid(State st, StubServer.Req r) {
        Requirement q = st.reqs.get(r.get("requirementId"));
        if (q == null) {
            return fail("需求不存在");
        }
        Map<String, String> c = st.carriers.get(r.get("cyzId"));
        if (c == null) {
            return fail("承运人不存在");
        }
        if (q.reqState.equals("2")) {
            return fail("需求已取消");
        }
        if (c.get("license").isEmpty()) {
            return fail("该车辆未认证，不能报价");
        }
        if (q.f.get("publishScope").equals("1") && !st.userById(q.fbzId).fleet.contains(c.get("cyzId"))) {
            return fail("该需求只对发布者的车队开放");
        }
        for (Bid o : bidsOf(st, q.id)) {
            if (o.cyzId.equals(c.get("cyzId"))) {
                return fail("该承运人已报价");
            }
        }
        Bid b = new Bid();
        b.id = st.newId();
        b.reqId = q.id;
        b.cyzId = c.get("cyzId");
        b.price = r.has("price") ? r.get("price") : ("0".equals(q.f.get("priceType")) ? q.f.get("price") : "");
        b.weight = r.has("weight") ? r.get("weight") : q.f.get("weight");
        b.bidDate = State.now();
        st.bids.put(b.id, b);
        st.addMessage(q.fbzId, "2", "承运人" + c.get("cyzName") + "对您" + q.f.get("startAddress") + "至"
                + q.f.get("arriveAddress") + "的货源报价" + (b.price.isEmpty() ? "（面议）" : b.price + "元")
                + "，请尽快确认。", b.id);
        Map<String, Object> m = ok("报价成功");
        m.put("bidId", b.id);
        return m;
    }

    private static Map<String, Object> stubComment(State st, StubServer.Req r) {
        Bid b = st.bids.get(r.get("orderId"));
        if (b == null || !b.state.equals("1") || (r.has("cyzId") && !b.cyzId.equals(r.get("cyzId")))) {
            return fail("订单不存在");
        }
        if (b.isCyzComment.equals("1")) {
            return fail("该订单已评价");
        }
        String score = r.has("score") && r.get("score").isEmpty() ? "" : readScore(r);
        if (score == null) {
            return fail("请选择评分");
        }
        Comment k = newComment(st, b, false, score, r);
        k.pay = check(r, "pay");
        k.attitude = check(r, "attitude");
        b.isCyzComment = "1";
        Map<String, Object> m = ok("评价成功");
        m.put("commentId", k.id);
        return m;
    }

    private static Map<String, Object> stubOrderState(State st, StubServer.Req r) {
        Bid b = st.bids.get(r.get("bidId"));
        if (b == null || !b.state.equals("1")) {
            return fail("订单不存在");
        }
        if (!r.get("orderState").matches("[0-5]")) {
            return fail("orderState 应为 0 到 5");
        }
        b.orderState = r.get("orderState");
        Map<String, Object> m = ok("");
        m.put("orderState", b.orderState);
        return m;
    }

    private static Map<String, Object> stubDateOnly(State st, StubServer.Req r) {
        Requirement q = st.reqs.get(r.get("requirementId"));
        if (q == null) {
            return fail("需求不存在");
        }
        q.time = "";
        return ok("");
    }
}
