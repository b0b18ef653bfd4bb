/*
 * Wraps the server's form-POST API behind one call method. Every named method funnels into it,
 * each passing its API name and an ordered parameter map built by form. bootstrap has to run first
 * to get the session id; call then adds that id after the api field of every later request, and
 * before bootstrap succeeds requests go without it. Replies are parsed as JSON objects and handed
 * back unchanged, and any network, timeout or parse failure becomes null. msg flattens a reply's
 * data field to text for display.
 */
package com.zenlara.car;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Account client of the ZENLARA web API: every call is one form POST (the API name, the session id
 * and the call's parameters) to the zenlara.url address, answered by JSON with "code" and "data".
 */
public final class AccountZENLARAClient {
    /**
     * Ten seconds bounds both connecting, through the client builder, and each whole request,
     * through the request builder.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    /**
     * One HttpClient serves every call made through this object.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    /**
     * Volatile, so a session id that bootstrap writes on one thread is seen by calls made on
     * another thread, such as a background worker.
     */
    private volatile String sessl;

    /** The server's address: the system property zenlara.url. */
    public static String url() {
        // Read again on each call, so a changed property takes effect on the very next request.
        return System.getProperty("zenlara.url", "https://demo.zenlara.com/index.php");
    }

    /** Opens a session on the server; true when a session id came back. */
    public boolean bootstrap() {
        // sessl.in goes with no parameters, but an id from an earlier session still rides along,
        // because call adds the id whenever it is set.
        JsonObject r = call("sessl.in", Map.of());
        String id = r == null ? "" : msg(r.get("data"));
        // An empty data field, a null data field and a failed request all leave sessl null. For
        // example, data "ab12" stores "ab12", while no reply at all clears any earlier id.
        sessl = id.isEmpty() ? null : id;
        return sessl != null;
    }

    /** The session id, null before bootstrap() succeeds. */
    public String sessl() {
        return sessl;
    }

    /** One request and its JSON reply; null when the request fails. */
    public JsonObject call(String api, Map<String, String> params) {
        StringJoiner form = new StringJoiner("&");
        // The api field always comes first and the session id second, both before the caller's
        // pairs. Those pairs follow the map's iteration order, which form's LinkedHashMap keeps as
        // written.
        form.add("api=" + enc(api));
        if (sessl != null) {
            form.add("sessl=" + enc(sessl));
        }
        params.forEach((k, v) -> form.add(enc(k) + "=" + enc(v)));
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(url())).timeout(TIMEOUT)
                    .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
            // The reply body is decoded as UTF-8, whatever charset the server declares.
            String body = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
            // getAsJsonObject throws when the reply is valid JSON but not an object, and the
            // generic catch below turns that into null as well.
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send cleared by throwing, so the caller's thread
            // can still see it.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            // Connection errors, timeouts, bad addresses and malformed JSON all end here, so
            // callers learn only that the request failed, not why.
            return null;
        }
    }

    /** The reply's data as text: a string as it is, an object or array as JSON, absent or null as "". */
    public static String msg(JsonElement data) {
        if (data == null || data.isJsonNull()) {
            return "";
        }
        return data.isJsonPrimitive() ? data.getAsString() : data.toString();
    }

    /**
     * Null becomes the empty string. URLEncoder uses form encoding, so a space becomes + and &
     * becomes %26.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /** Name-value pairs in their order. */
    public static Map<String, String> form(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        // kv alternates name and value, so its length must be even; an odd length throws
        // ArrayIndexOutOfBoundsException on the last name. A repeated name keeps its first
        // position but takes the later value.
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    JsonObject login(String user, String pwd, String coode) {
        return call("login.lg", form("user", user, "pwd", pwd, "coode", coode));
    }

    JsonObject loginSms(String mobile, String area, String smsCode, String key, String maxoror, String coode) {
        return call("login_sms.lg", form("mobile", mobile, "area", area, "smsCode", smsCode, "key", key,
                "maxoror", maxoror, "coode", coode));
    }

    JsonObject loginEmail(String email, String emailCode, String key, String maxoror, String coode) {
        return call("login_email.lg", form("email", email, "emailCode", emailCode, "key", key,
                "maxoror", maxoror, "coode", coode));
    }

    /** scene: login, register or reset. */
    JsonObject sendSmsCode(String scene, String mobile, String area, String coode) {
        return call("send_sms.lg", form("scene", scene, "mobile", mobile, "area", area, "coode", coode));
    }

    JsonObject sendEmailCode(String scene, String email, String coode) {
        return call("send_email.lg", form("scene", scene, "email", email, "coode", coode));
    }

    JsonObject registerAccount(String user, String pwd, String pwdb, String coode, String mobile, String mibao,
                               String daan, String qq, String mail, String extension) {
        return call("registration.lg", form("user", user, "pwd", pwd, "pwdb", pwdb, "coode", coode,
                "mobile", mobile, "mibao", mibao, "daan", daan, "qq", qq, "mail", mail, "extension", extension));
    }

    JsonObject registerSms(String user, String mobile, String area, String smsCode, String pwd, String pwdb,
                           String key, String coode) {
        return call("register_sms.lg", form("user", user, "mobile", mobile, "area", area, "smsCode", smsCode,
                "pwd", pwd, "pwdb", pwdb, "key", key, "coode", coode));
    }

    JsonObject registerEmail(String user, String email, String emailCode, String pwd, String pwdb, String key,
                             String coode) {
        return call("register_email.lg", form("user", user, "email", email, "emailCode", emailCode,
                "pwd", pwd, "pwdb", pwdb, "key", key, "coode", coode));
    }

    JsonObject unbind(String user, String pwd) {
        return call("jiekey.lg", form("user", user, "pwd", pwd));
    }

    /** The login password goes along, and so is checked, only when verifyPwd is set. */
    JsonObject recharge(String user, String userpwd, boolean verifyPwd, String ka, String pwd) {
        // The login password is added after pwd only when verifyPwd is set, so with verifyPwd
        // false the request has no userpwd field at all.
        Map<String, String> p = form("user", user, "ka", ka, "pwd", pwd);
        if (verifyPwd) {
            p.put("userpwd", userpwd);
        }
        return call("chong.lg", p);
    }

    JsonObject resetSmsPwd(String mobile, String area, String smsCode, String pwd, String pwdb, String coode) {
        return call("resetpwd_sms.lg", form("mobile", mobile, "area", area, "smsCode", smsCode,
                "pwd", pwd, "pwdb", pwdb, "coode", coode));
    }

    JsonObject resetEmailPwd(String email, String emailCode, String pwd, String pwdb, String coode) {
        return call("resetpwd_email.lg", form("email", email, "emailCode", emailCode, "pwd", pwd, "pwdb", pwdb,
                "coode", coode));
    }

    JsonObject backto(String user, String pwd, String pwdb, String mibao, String daan, String coode) {
        return call("backto.lg", form("user", user, "pwd", pwd, "pwdb", pwdb, "mibao", mibao, "daan", daan,
                "coode", coode));
    }

    JsonObject changePassword(String user, String oldPwd, String newPwd, String newPwdb, String img) {
        return call("password.lg", form("user", user, "oldPwd", oldPwd, "newPwd", newPwd, "newPwdb", newPwdb,
                "img", img));
    }

    JsonObject feedback(String user, String pwd, String title, String qq, String leix, String txt, String coode) {
        return call("liuyan.in", form("user", user, "pwd", pwd, "title", title, "qq", qq, "leix", leix,
                "txt", txt, "coode", coode));
    }

    public JsonObject getServerDate() {
        return call("date.in", Map.of());
    }

    public JsonObject getPresetURL() {
        return call("url.in", Map.of());
    }

    public JsonObject getWebURL() {
        return call("weburl.in", Map.of());
    }

    public JsonObject getGlobalInfo() {
        return call("globalinfo.in", Map.of());
    }

    /** All captcha switches at once: login|register|password recovery|feedback. */
    JsonObject getCodeEnabled() {
        return call("getcode.in", Map.of());
    }

    /**
     * Sends the same api name as the no-argument form, with a type field added.
     */
    JsonObject getCodeEnabled(String type) {
        return call("getcode.in", form("type", type));
    }

    public JsonObject getLogicA() {
        return call("logica.in", Map.of());
    }

    public JsonObject getLogicB() {
        return call("logicb.in", Map.of());
    }

    JsonObject getLogicInfoA() {
        return call("logicinfoa.in", Map.of());
    }

    JsonObject getLogicInfoB() {
        return call("logicinfob.in", Map.of());
    }

    public JsonObject getAppCustom(String name) {
        return call("appcustom.in", form("name", name));
    }

    /**
     * These parameterless .lg calls carry no account fields; besides the api name, the only field
     * sent is the session id, when one is set.
     */
    JsonObject getEndTime() {
        return call("vipdate.lg", Map.of());
    }

    JsonObject getUserInfo() {
        return call("userinfo.lg", Map.of());
    }

    JsonObject getUserKey() {
        return call("userkey.lg", Map.of());
    }

    public JsonObject heartbeat() {
        return call("heartbeat.lg", Map.of());
    }

    public JsonObject logout() {
        return call("logout.lg", Map.of());
    }
}
