/*
 * Part of the app server's stand-in (see StubServer): users and their logins (the device's, by phone code, by WeChat),
 * the SMS codes it "sends" (kept here, where a test can read them) and WeChat's OAuth endpoints, which the same server
 * plays for the sign-in. Logins reply with the login info the app keeps, built from stubs/data/server.json.
 */
package stub.server;

import android.util.Base64;

import app.util.HashUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {

    public static class User {
        public final String id;
        public String phone;
        public String unionId;
        public String nickName;

        User(String id) {
            this.id = id;
        }
    }

    private final StubServer server;
    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** The last code sent to each phone. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** WeChat access tokens → openid. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Random random = new Random();

    Accounts(StubServer server) {
        this.server = server;
        server.endpoint("/android/login", (session, p) -> {
            User user = users.get(p.optString("userId"));
            if (user == null) {
                user = new User(String.valueOf(100000 + users.size() + 1));
                users.put(user.id, user);
            }
            JSONObject login = loginInfo(session, user);
            JSONObject update = server.data.getJSONObject("update");
            if (p.optInt("versionCode", Integer.MAX_VALUE) < update.getInt("versionCode")) {
                login.put("updateInfo", server.absolute(update));
            }
            return login;
        });
        server.endpoint("/android/oaidPem", (session, p) -> {
            JSONObject pem = server.data.getJSONObject("oaidPem");
            String file = p.optString("package") + ".cert.pem";
            return new JSONObject().put("url", server.fileUrl(pem.getString("file"))).put("file_name", file)
                    .put("tip", pem.getString("tip")).put("sdk_type", pem.getInt("sdk_type"));
        });
        server.endpoint("/android/smsCode", (session, p) -> {
            String phone = p.optString("phone");
            if (!phone.matches("1\\d{10}")) throw new StubServer.ApiError(1, "手机号格式不正确");
            smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
            return new JSONObject().put("wait", 60);
        });
        server.endpoint("/android/phoneLogin", (session, p) -> {
            String phone = p.optString("phone");
            String code = smsCodes.get(phone);
            if (code == null || !code.equals(p.optString("code"))) throw new StubServer.ApiError(2, "验证码错误");
            smsCodes.remove(phone);
            User user = find(u -> phone.equals(u.phone), session);
            user.phone = phone;
            return loginInfo(session, user);
        });
        server.endpoint("/android/wechatLogin", (session, p) -> {
            JSONObject info = new JSONObject(new String(Base64.decode(p.optString("wxInfo"), Base64.NO_WRAP), StandardCharsets.UTF_8));
            String unionId = info.optString("unionId");
            if (unionId.isEmpty()) throw new StubServer.ApiError(3, "微信信息不完整");
            User user = find(u -> unionId.equals(u.unionId), session);
            user.unionId = unionId;
            user.nickName = info.optString("nickName");
            return loginInfo(session, user);
        });
        // Any non-empty code with any appid gets a token here, and one code always gives the same
        // openid and unionid; WeChat also checks the secret and takes each code only once.
        server.plain("/sns/oauth2/access_token", q -> {
            String code = q.getOrDefault("code", "");
            if (code.isEmpty() || q.getOrDefault("appid", "").isEmpty()) {
                return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
            }
            String openId = "o" + HashUtil.hash(code).substring(0, 16);
            String token = UUID.randomUUID().toString().replace("-", "");
            // Tokens here never expire, whatever expires_in says; WeChat's lapse after that many
            // seconds.
            tokens.put(token, openId);
            return new JSONObject().put("access_token", token).put("expires_in", 7200).put("openid", openId)
                    .put("unionid", "u" + HashUtil.hash(openId).substring(0, 16));
        });
        server.plain("/sns/userinfo", q -> {
            String openId = tokens.get(q.getOrDefault("access_token", ""));
            if (openId == null || !openId.equals(q.get("openid"))) {
                return new JSONObject().put("errcode", 40001).put("errmsg", "invalid credential");
            }
            return new JSONObject().put("openid", openId).put("unionid", "u" + HashUtil.hash(openId).substring(0, 16))
                    .put("nickname", "微信用户" + openId.substring(openId.length() - 4)).put("sex", 1)
                    .put("headimgurl", server.fileUrl("pic.png"));
        });
    }

    /** The session's user; an error for a caller who has not logged in. */
    static User user(StubServer.Session session) throws StubServer.ApiError {
        User user = session == null ? null : (User) session.values.get("user");
        if (user == null) throw new StubServer.ApiError(4, "请先登录");
        return user;
    }

    /** The user found by the rule, else the session's own user, else a new one. */
    private User find(java.util.function.Predicate<User> rule, StubServer.Session session) {
        for (User user : users.values()) {
            if (rule.test(user)) return user;
        }
        User own = session == null ? null : (User) session.values.get("user");
        if (own != null) return own;
        User user = new User(String.valueOf(100000 + users.size() + 1));
        users.put(user.id, user);
        return user;
    }

    /** The login info for this user, who becomes the session's user. */
    private JSONObject loginInfo(StubServer.Session session, User user) throws Exception {
        if (session != null) session.values.put("user", user);
        JSONObject login = new JSONObject(server.data.getJSONObject("login").toString());
        login.put("userId", user.id).put("mainUrl", server.url() + login.getString("mainUrl"));
        JSONArray welcome = login.optJSONArray("welcomePicConfig");
        for (int i = 0; welcome != null && i < welcome.length(); i++) {
            JSONArray pics = welcome.getJSONObject(i).getJSONArray("pic");
            for (int j = 0; j < pics.length(); j++) pics.put(j, server.fileUrl(pics.getString(j)));
        }
        JSONObject hold = login.optJSONObject("HoldInstall");
        if (hold != null) hold.put("Pic", server.fileUrl(hold.getString("Pic")));
        return login;
    }
}
