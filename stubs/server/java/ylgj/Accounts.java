/*
 * Answers the backend's user paths from the shared State: handle picks a handler by path and gives
 * null for a path it does not serve, and each handler returns an ordered map whose "state" is "0"
 * on success or "1" with a message on failure, plus its fields. SMS codes are stored under
 * "purpose:tel", so a register code cannot pass as a forgot-password code, and takeCode removes a
 * code once it matches, so each code works once. Resetting a password takes two calls:
 * forgotPassword spends the SMS code and returns a validateCode, which resetPassword then requires
 * and removes. verify runs after each profile change, photo upload and identity submission, and it
 * moves only a user in state "0" to state "2". messages lists a user's messages newest first and
 * pages them by limit and pageNumber.
 */
package ylgj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ylgj.State.Msg;
import ylgj.State.User;

/**
 * Part of the stand-in for the app's backend (not the real server): accounts, SMS codes (written
 * to the console instead of being sent), profile and identity, messages, invitation code,
 * feedback and the version check. A complete identity (text and both photos of one kind) makes
 * the user verified at once (state "2"); there is no reviewer.
 */
class Accounts {
    private static final Random RANDOM = new Random();

    static Map<String, Object> handle(State st, String path, StubServer.Req r) {
        switch (path) {
        case "/user/vcode": return smsCode(st, r.get("tel"), "register");
        case "/user/forgot_password/vcode": return smsCode(st, r.get("tel"), "forgot");
        case "/user/register": return register(st, r);
        case "/user/login": return login(st, r);
        case "/user/logout": return logout(st, r);
        case "/user/modify_password": return modifyPassword(st, r);
        case "/user/fbz/forgot_password": return forgotPassword(st, r);
        case "/user/fbz/reset_password": return resetPassword(st, r);
        case "/user/fbz/view_baseInfo": return viewBaseInfo(st, r);
        case "/user/fbz/modify_baseInfo": return modifyBaseInfo(st, r);
        case "/user/upload/fbz/upload_pic": return uploadPic(st, r);
        case "/user/fbz/identity_baseInfo": return identity(st, r, "person");
        case "/user/fbz/identity_businessInfo": return identity(st, r, "company");
        case "/user/message": return messages(st, r);
        case "/user/is_read_message": return readMessage(st, r);
        case "/user/getUnreadMsgCnt": return unreadCount(st, r);
        case "/user/get_unpushed_message": return unpushed(st, r);
        case "/user/getFbzCode": return getCode(st, r);
        case "/user/submitFbzCode": return submitCode(st, r);
        case "/user/feed_back": return feedback(st, r);
        case "/user/getFreightPublishVersion": return version(st, r);
        default: return null;
        }
    }

    static Map<String, Object> ok(String message) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("state", "0");
        m.put("message", message);
        return m;
    }

    static Map<String, Object> fail(String state, String message) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("state", state);
        m.put("message", message);
        return m;
    }

    private static Map<String, Object> smsCode(State st, String tel, String purpose) {
        if (tel.length() != 11) {
            return fail("1", "手机号码格式错误");
        }
        boolean known = st.userByTel(tel) != null;
        if (purpose.equals("register") && known) {
            return fail("1", "该手机号已注册");
        }
        if (purpose.equals("forgot") && !known) {
            return fail("1", "该手机号未注册");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        st.smsCodes.put(purpose + ":" + tel, code);
        System.out.println("[stub sms] " + (purpose.equals("register") ? "注册" : "找回密码")
                + "验证码 " + tel + ": " + code);
        return ok("验证码已发送");
    }

    private static boolean takeCode(State st, String purpose, String tel, String code) {
        String key = purpose + ":" + tel;
        if (code.isEmpty() || !code.equals(st.smsCodes.get(key))) {
            return false;
        }
        st.smsCodes.remove(key);
        return true;
    }

    private static Map<String, Object> register(State st, StubServer.Req r) {
        String tel = r.get("tel");
        String password = r.get("password");
        if (tel.length() != 11) {
            return fail("1", "手机号码格式错误");
        }
        if (st.userByTel(tel) != null) {
            return fail("1", "该手机号已注册");
        }
        if (password.isEmpty()) {
            return fail("1", "密码不能为空");
        }
        if (!takeCode(st, "register", tel, r.get("vcode"))) {
            return fail("1", "验证码错误");
        }
        User u = createUser(st, tel, password);
        u.invatiCode = r.get("invatiCode");
        Map<String, Object> m = ok("注册成功");
        m.put("id", u.id);
        return m;
    }

    static User createUser(State st, String tel, String password) {
        User u = new User();
        u.id = st.newId();
        u.tel = tel;
        u.password = password;
        u.createDate = State.now();
        st.users.put(u.id, u);
        return u;
    }

    static String userType(User u) {
        return u.identity.equals("company") ? "2" : "1";
    }

    private static Map<String, Object> login(State st, StubServer.Req r) {
        User u = st.userByTel(r.get("tel"));
        if (u == null) {
            return fail("1", "该用户不存在");
        }
        if (!u.password.equals(r.get("password"))) {
            return fail("1", "密码错误");
        }
        u.loggedIn = true;
        Map<String, Object> m = ok("登录成功");
        m.put("id", u.id);
        m.put("tel", u.tel);
        m.put("userState", u.state);
        m.put("unReadMsgCnt", String.valueOf(st.unread(u.id)));
        m.put("userType", userType(u));
        return m;
    }

    private static Map<String, Object> logout(State st, StubServer.Req r) {
        User u = st.userByTel(r.get("tel"));
        if (u == null) {
            return fail("1", "该用户不存在");
        }
        u.loggedIn = false;
        return ok("已退出登录");
    }

    private static Map<String, Object> modifyPassword(State st, StubServer.Req r) {
        User u = st.userByTel(r.get("tel"));
        if (u == null) {
            return fail("1", "该用户不存在");
        }
        if (!u.password.equals(r.get("oldPassword"))) {
            return fail("1", "原密码错误");
        }
        if (r.get("newPassword").isEmpty()) {
            return fail("1", "新密码不能为空");
        }
        u.password = r.get("newPassword");
        return ok("密码修改成功");
    }

    private static Map<String, Object> forgotPassword(State st, StubServer.Req r) {
        String tel = r.get("tel");
        if (st.userByTel(tel) == null) {
            return fail("1", "该手机号未注册");
        }
        if (!takeCode(st, "forgot", tel, r.get("vcode"))) {
            return fail("1", "验证码错误");
        }
        String validate = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
        st.resetCodes.put(tel, validate);
        Map<String, Object> m = ok("验证成功");
        m.put("validateCode", validate);
        return m;
    }

    private static Map<String, Object> resetPassword(State st, StubServer.Req r) {
        String tel = r.get("tel");
        User u = st.userByTel(tel);
        if (u == null) {
            return fail("1", "该手机号未注册");
        }
        String validate = r.get("validateCode");
        if (validate.isEmpty() || !validate.equals(st.resetCodes.get(tel))) {
            return fail("1", "验证已失效，请重新获取验证码");
        }
        if (r.get("password").isEmpty()) {
            return fail("1", "密码不能为空");
        }
        st.resetCodes.remove(tel);
        u.password = r.get("password");
        return ok("密码重置成功");
    }

    static String picUrl(State st, User u, String flag, String base) {
        String id = u.pics.get(flag);
        return id == null ? "" : base + "/ylgj/pic/up/" + id;
    }

    private static Map<String, Object> viewBaseInfo(State st, StubServer.Req r) {
        User u = st.userById(r.get("fbzId"));
        if (u == null) {
            return fail("1", "发布者不存在");
        }
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("id", u.id);
        info.put("tel", u.tel);
        info.put("state", u.state);
        info.put("userType", userType(u));
        info.put("name", u.name);
        info.put("idCard", u.idCard);
        info.put("businessName", u.businessName);
        info.put("qyContact", u.qyContact);
        info.put("idImage", picUrl(st, u, "identityCard", r.base));
        info.put("idImgBackside", picUrl(st, u, "identityCardBackside", r.base));
        info.put("businessImage", picUrl(st, u, "businessLicense", r.base));
        info.put("zzjgImg", picUrl(st, u, "zzjgImg", r.base));
        Map<String, Object> m = ok("");
        m.put("fbzBaseInfo", info);
        return m;
    }

    private static Map<String, Object> modifyBaseInfo(State st, StubServer.Req r) {
        User u = st.userById(r.get("id"));
        if (u == null) {
            return fail("1", "发布者不存在");
        }
        if (u.state.equals("3")) {
            return fail("1", "资料已锁定，不能修改");
        }
        if (r.has("name")) u.name = r.get("name");
        if (r.has("idCard")) u.idCard = r.get("idCard");
        if (r.has("businessName")) u.businessName = r.get("businessName");
        if (r.has("qyContact")) u.qyContact = r.get("qyContact");
        verify(u);
        return ok("修改成功");
    }

    private static Map<String, Object> uploadPic(State st, StubServer.Req r) {
        User u = st.userById(r.get("fbzId"));
        if (u == null) {
            return fail("1", "发布者不存在");
        }
        String flag = r.get("flag");
        if (!flag.equals("identityCard") && !flag.equals("identityCardBackside")
                && !flag.equals("businessLicense") && !flag.equals("zzjgImg")) {
            return fail("1", "未知的图片类型");
        }
        if (r.file == null || r.file.length == 0) {
            return fail("1", "没有收到图片");
        }
        u.pics.put(flag, storePic(st, r));
        verify(u);
        Map<String, Object> m = ok("上传成功");
        m.put("url", picUrl(st, u, flag, r.base));
        return m;
    }

    static String storePic(State st, StubServer.Req r) {
        State.Pic p = new State.Pic();
        p.data = r.file;
        p.type = r.fileType;
        String id = st.newId();
        st.pics.put(id, p);
        return id;
    }

    private static Map<String, Object> identity(State st, StubServer.Req r, String kind) {
        User u = st.userById(r.get("fbzId"));
        if (u == null) {
            return fail("1", "发布者不存在");
        }
        if (kind.equals("person")) {
            if (r.get("name").isEmpty() || r.get("idCard").isEmpty()) {
                return fail("1", "请填写姓名和身份证号");
            }
            u.name = r.get("name");
            u.idCard = r.get("idCard");
        } else {
            if (r.get("businessName").isEmpty() || r.get("qyContact").isEmpty()) {
                return fail("1", "请填写企业名称和企业联系人");
            }
            u.businessName = r.get("businessName");
            u.qyContact = r.get("qyContact");
        }
        u.identity = kind;
        verify(u);
        return ok("提交成功");
    }

    /** Sets state "2" once the submitted identity has its text and both photos. */
    static void verify(User u) {
        if (!u.state.equals("0")) {
            return;
        }
        boolean complete;
        if (u.identity.equals("person")) {
            complete = !u.name.isEmpty() && !u.idCard.isEmpty()
                    && u.pics.containsKey("identityCard") && u.pics.containsKey("identityCardBackside");
        } else if (u.identity.equals("company")) {
            complete = !u.businessName.isEmpty() && !u.qyContact.isEmpty()
                    && u.pics.containsKey("businessLicense") && u.pics.containsKey("zzjgImg");
        } else {
            complete = false;
        }
        if (complete) {
            u.state = "2";
        }
    }

    private static Map<String, Object> msgJson(Msg m) {
        Map<String, Object> j = new LinkedHashMap<String, Object>();
        j.put("id", m.id);
        j.put("userId", m.userId);
        j.put("fromUserId", m.fromUserId);
        j.put("state", m.state);
        j.put("createDate", m.createDate);
        j.put("message", m.message);
        j.put("orderId", m.orderId);
        return j;
    }

    private static Map<String, Object> messages(State st, StubServer.Req r) {
        String uid = r.get("id");
        if (st.userById(uid) == null) {
            return fail("1", "用户不存在");
        }
        List<Msg> mine = new ArrayList<Msg>();
        for (Msg m : st.msgs) {
            if (m.userId.equals(uid)) {
                mine.add(m);
            }
        }
        Collections.reverse(mine);
        int limit = r.getInt("limit", mine.size());
        int from = (Math.max(r.getInt("pageNumber", 1), 1) - 1) * limit;
        List<Object> list = new ArrayList<Object>();
        for (int k = from; k < mine.size() && k < from + limit; k++) {
            list.add(msgJson(mine.get(k)));
        }
        Map<String, Object> res = ok("");
        res.put("messageList", list);
        res.put("total", String.valueOf(mine.size()));
        return res;
    }

    private static Map<String, Object> readMessage(State st, StubServer.Req r) {
        for (Msg m : st.msgs) {
            if (m.id.equals(r.get("id"))) {
                m.state = "1";
                return ok("");
            }
        }
        return fail("1", "消息不存在");
    }

    private static Map<String, Object> unreadCount(State st, StubServer.Req r) {
        User u = st.userById(r.get("id"));
        Map<String, Object> m = u == null ? fail("1", "用户不存在") : ok("");
        m.put("unReadMsgCnt", u == null ? "0" : String.valueOf(st.unread(u.id)));
        return m;
    }

    private static Map<String, Object> unpushed(State st, StubServer.Req r) {
        String uid = r.get("userId");
        if (st.userById(uid) == null) {
            return fail("1", "用户不存在");
        }
        List<Object> list = new ArrayList<Object>();
        for (Msg m : st.msgs) {
            if (m.userId.equals(uid) && !m.pushed) {
                m.pushed = true;
                list.add(msgJson(m));
            }
        }
        Map<String, Object> res = ok("");
        res.put("messageList", list);
        return res;
    }

    private static Map<String, Object> getCode(State st, StubServer.Req r) {
        User u = st.userById(r.get("fbzId"));
        if (u == null) {
            return fail("1", "用户不存在");
        }
        Map<String, Object> m = ok("");
        m.put("invatiCode", u.invatiCode);
        return m;
    }

    private static Map<String, Object> submitCode(State st, StubServer.Req r) {
        User u = st.userById(r.get("fbzId"));
        if (u == null) {
            return fail("1", "用户不存在");
        }
        if (!u.invatiCode.isEmpty()) {
            return fail("1", "您已填写过邀请码");
        }
        if (r.get("code").isEmpty()) {
            return fail("1", "请输入邀请码");
        }
        u.invatiCode = r.get("code");
        return ok("邀请码提交成功");
    }

    private static Map<String, Object> feedback(State st, StubServer.Req r) {
        if (r.get("content").trim().length() < 5) {
            return fail("1", "请至少输入5个字符");
        }
        Map<String, String> f = new LinkedHashMap<String, String>();
        f.put("userId", r.get("userId"));
        f.put("userType", r.get("userType"));
        f.put("content", r.get("content"));
        f.put("createDate", State.now());
        st.feedbacks.add(f);
        System.out.println("[stub feedback] user " + r.get("userId") + ": " + r.get("content"));
        return ok("提交成功");
    }

    private static Map<String, Object> version(State st, StubServer.Req r) {
        Map<String, Object> m = ok("");
        m.put("freightPublishName", st.versionName);
        m.put("freightPublishVersion", String.valueOf(st.versionCode));
        m.put("freightPublishUrl", r.base + StubServer.APK_PATH);
        return m;
    }
}
