/*
 * Stands in for the consultation server that the app reaches through AsyncHttpClientUtil (not to be had here).
 * A program of its own over NanoHTTPD: state in memory, loaded from the seed files (users, departments,
 * consulttypes, experts, consults, messages, resources JSON and files/) at start; stored files are served
 * under /files/ (lists give their full urls, an upload answers the paths). Calls carry S, D, T, V, P, sign
 * and data (a JSON text) as GET query or POST form/multipart fields; answers are {"R":200,"Paramdata":...}
 * or {"R":code,"I":message}.
 * Consult status (ac_status): 1 unpaid, 2 paid, 3-16 under way (16 waiting for the report), 17 ended,
 * 18 evaluated, 19 cancelled. Payments stay unpaid.
 */
package com.pelderex.stub;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Serves stored files from memory under /files/, answering 404 for unknown names, and answers
 * every other path as an API call. For an API call, serve parses a POST body, keeps the first
 * value of each parameter, and folds text parts that NanoHTTPD saved as temporary files back into
 * the parameters. It then runs call while holding this object's lock, so the handlers share the
 * lists and maps without locks of their own. call checks the MD5 sign, except for register and
 * sendresetcode. It serves login, register and sendresetcode without a session, maps the token in
 * S to a user for every other call, and routes consult calls through withConsult, which admits
 * only the consult's patient account or doctor. An exception becomes an R 400 answer, and API
 * answers always go out with HTTP status 200. Changes stay in memory and are never written back to
 * the seed files.
 */
public class ConsultServer extends NanoHTTPD {

    // ServerRequestParams.MD5_SAULT
    private static final String SALT = "YOUR_MD5_SALT";

    private final List<JSONObject> users, departments, consultTypes, experts, consults, messages, resources;
    private final Map<String, String> sessions = new HashMap<>(); // usertoken -> userId
    private final Map<String, String> codes = new HashMap<>(); // phone -> code sent
    private final Map<String, byte[]> files = new HashMap<>(); // "<id><ext>" -> bytes
    private final byte[] poster;
    private final SecureRandom random = new SecureRandom();
    private int nextResource, nextConsult;

    public ConsultServer(int port, File seedDir) throws IOException, JSONException {
        super(port);
        users = load(seedDir, "users.json");
        departments = load(seedDir, "departments.json");
        consultTypes = load(seedDir, "consulttypes.json");
        experts = load(seedDir, "experts.json");
        consults = load(seedDir, "consults.json");
        messages = load(seedDir, "messages.json");
        resources = load(seedDir, "resources.json");
        poster = Files.readAllBytes(new File(seedDir, "files/poster.jpg").toPath());
        for (JSONObject r : resources) {
            store(r, Files.readAllBytes(new File(seedDir, "files/" + r.remove("file")).toPath()));
            nextResource = Math.max(nextResource, r.getInt("mh_id") + 1);
        }
        for (JSONObject c : consults) {
            nextConsult = Math.max(nextConsult, Integer.parseInt(c.getString("ac_id")) + 1);
        }
    }

    public static void main(String[] args) throws Exception {
        ConsultServer server = new ConsultServer(Integer.getInteger("consult.port", 8080),
                new File(System.getProperty("consult.seed", "stubs/server/seed")));
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("ConsultServer listening on port " + server.getListeningPort());
        Thread.currentThread().join();
    }

    /** Signs the account in without its password: the same JSON as Login/Login's Paramdata. */
    public synchronized JSONObject openSession(String account) throws JSONException {
        JSONObject user = find(users, "account", account);
        if (user == null) {
            throw new IllegalArgumentException("no account " + account);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user.getString("userId"));
        return new JSONObject().put("usertoken", token).put("userId", user.getString("userId"))
                .put("name", user.getString("name")).put("sig", user.getString("sig"))
                .put("usertype", user.getInt("usertype"));
    }

    /** The code that Login/SendResetCode last sent to the phone, or null. */
    public synchronized String sentCode(String phone) {
        return codes.get(phone);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (uri.startsWith("/files/")) {
            byte[] bytes;
            synchronized (this) {
                bytes = files.get(uri.substring(7));
            }
            if (bytes == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
            }
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(uri), new ByteArrayInputStream(bytes), bytes.length);
        }
        Map<String, String> uploads = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        JSONObject answer;
        try {
            if (session.getMethod() == Method.POST) {
                session.parseBody(uploads);
            }
            for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
                params.put(e.getKey(), e.getValue().get(0));
            }
            for (Map.Entry<String, String> e : uploads.entrySet()) {
                if (params.get(e.getKey()) == null) { // NanoHTTPD keeps a text part with a Content-Type as a file
                    params.put(e.getKey(), new String(Files.readAllBytes(new File(e.getValue()).toPath()), StandardCharsets.UTF_8));
                }
            }
            synchronized (this) {
                answer = call(uri.substring(1), params, uploads.get("mhfile"), "http://" + session.getHeaders().get("host"));
            }
        } catch (Exception e) {
            answer = error(400, "请求有误: " + e.getMessage());
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", answer.toString());
    }

    private JSONObject call(String api, Map<String, String> params, String upload, String base) throws JSONException, IOException {
        String name = api.toLowerCase(Locale.ROOT);
        String text = params.get("data");
        JSONObject data;
        if (name.equals("login/sendresetcode") || name.equals("login/register")) {
            data = text == null ? new JSONObject() : new JSONObject(text);
        } else {
            // As addDataSign: a client without a session signs no S, a null device id as "null".
            String s = params.containsKey("S") ? params.get("S") : "", d = params.containsKey("D") ? params.get("D") : "null";
            if (text != null && md5(s + d + text + SALT).equals(params.get("sign"))) {
                data = new JSONObject(text);
            } else if (md5(s + d + "null" + SALT).equals(params.get("sign"))) {
                data = new JSONObject(); // signed without data: data left in the request is not taken
            } else {
                return error(403, "签名错误");
            }
        }
        switch (name) {
            case "login/login": return login(data);
            case "login/sendresetcode": return sendCode(data);
            case "login/register": return register(data);
        }
        String userId = sessions.get(params.get("S"));
        JSONObject user = userId == null ? null : find(users, "userId", userId);
        if (user == null) {
            return error(401, "登录已失效，请重新登录");
        }
        switch (name) {
            case "user/editmemberinfo": return editMember(user, data);
            case "user/mymessage": return myMessage(user, data);
            case "resourceofconsult/getdepartmentlist": return ok(new JSONArray(departments));
            case "resourceofconsult/getconsulttype": return ok(new JSONArray(consultTypes));
            case "resourceofconsult/getexpertlist": return expertList(data);
            case "userconsulation/userimagelist": return imageList(user, data, base);
            case "userconsulation/userimageupload": return upload(user, data, upload, params.get("mhfile"));
            case "userconsulation/deleteresource": return deleteResources(user, data);
            case "applyconsulation/apply": return apply(user, data);
            case "userconsulation/userconsulationdetail": return withConsult(user, data, c -> ok(new JSONObject(c.toString())));
            case "userconsulation/getpayinfo": return withConsult(user, data, this::payInfo);
            case "userconsulation/consultevaluate": return evaluate(user, data);
            case "applyconsulation/cancelconsult": return withConsult(user, data, c -> {
                if (c.getInt("ac_status") > 2) {
                    return error(400, "会诊已开始，无法取消");
                }
                c.put("ac_status", 19);
                return ok(new JSONObject(c.toString()));
            });
            case "userconsulation/getchatlist": return withConsult(user, data, this::members);
            case "doctor/waitreport": return waitReport(user, data);
            case "applyconsulation/alipay": return withConsult(user, data, this::aliPay);
            case "applyconsulation/wxpay": return withConsult(user, data, this::wxPay);
            default: return error(404, "未知接口: " + api);
        }
    }

    private JSONObject login(JSONObject data) throws JSONException {
        String account = data.optString("account"), password = data.optString("password");
        if (account.isEmpty() || password.isEmpty()) {
            return error(400, "请输入账号和密码");
        }
        JSONObject user = find(users, "account", account);
        if (user == null || !user.getString("password").equals(password)) {
            return error(400, "账号或密码错误");
        }
        return ok(openSession(account));
    }

    private JSONObject sendCode(JSONObject data) throws JSONException {
        String phone = data.optString("phone");
        if (!phone.matches("1\\d{10}")) {
            return error(400, "手机号格式不正确");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        // The code is kept only in the codes map and printed to standard output; no message goes
        // to the phone, and sentCode is the way to read the code back.
        System.out.println("ConsultServer: code " + code + " sent to " + phone);
        return ok(new JSONObject());
    }

    private JSONObject register(JSONObject data) throws JSONException {
        String phone = data.optString("phone"), password = data.optString("password");
        if (find(users, "account", phone) != null) {
            return error(400, "该手机号已注册");
        }
        if (!data.optString("code").equals(codes.get(phone))) {
            return error(400, "验证码错误");
        }
        if (password.isEmpty()) {
            return error(400, "请输入密码");
        }
        codes.remove(phone);
        String n = String.valueOf(1001 + users.size());
        users.add(new JSONObject().put("account", phone).put("password", password).put("userId", "p" + n)
                .put("name", phone).put("usertype", 1).put("sig", "sig-p" + n)
                .put("sufferers", new JSONArray().put(new JSONObject().put("s_id", "s" + n).put("name", phone))));
        return ok(new JSONObject().put("userId", "p" + n));
    }

    private JSONObject editMember(JSONObject user, JSONObject data) throws JSONException {
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.matches("account|password|userId|usertype|sig|sufferers")) {
                user.put(key, data.get(key));
            }
        }
        JSONObject view = new JSONObject(user.toString());
        view.remove("password");
        return ok(view);
    }

    private JSONObject myMessage(JSONObject user, JSONObject data) throws JSONException {
        String type = data.optString("type", "1");
        int size = Math.max(1, data.optInt("pagesize", 10)), page = Math.max(1, data.optInt("pageno", 1));
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject m : messages) {
            if (m.getString("user_id").equals(user.getString("userId")) && m.getString("type").equals(type)) {
                mine.add(m);
            }
        }
        Collections.sort(mine, (a, b) -> b.optString("createtime").compareTo(a.optString("createtime")));
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) {
            JSONObject m = mine.get(i);
            JSONObject c = find(consults, "ac_id", m.getString("ac_id"));
            rows.put(new JSONObject().put("id", m.getInt("id")).put("title", m.getString("title"))
                    .put("info", m.getString("info")).put("createtime", m.getString("createtime"))
                    .put("isread", m.getString("isread")).put("customparams", c == null ? "{}" : c.toString()));
        }
        return ok(new JSONObject().put("pagecount", (mine.size() + size - 1) / size).put("data", rows));
    }

    private JSONObject expertList(JSONObject data) {
        String department = data.optString("department_code");
        JSONArray list = new JSONArray();
        for (JSONObject e : experts) {
            if (department.isEmpty() || e.optString("department_code").equals(department)) {
                list.put(e);
            }
        }
        return ok(list);
    }

    /** Lists with full urls (the app shows them as they come); an upload answers paths, which the app prefixes. */
    private JSONObject imageList(JSONObject user, JSONObject data, String base) throws JSONException {
        String sid = data.optString("sid"), acid = data.optString("acid");
        int mhtype = data.optInt("mhtype"), count = data.optInt("count"), visble = data.optInt("visble");
        if (!acid.isEmpty()) {
            if (consultOf(user, acid) == null) {
                return error(404, "会诊不存在");
            }
        } else if (!ownsSid(user, sid)) {
            return error(403, "无权查看该就诊人的资料");
        }
        JSONArray rows = new JSONArray();
        for (JSONObject r : resources) {
            boolean match = acid.isEmpty() ? r.getString("s_id").equals(sid) && (mhtype == 0 || r.getInt("mhtype") == mhtype)
                    : r.getString("ac_id").equals(acid);
            if (match && (visble == 0 || r.getInt("visble") == visble) && (count <= 0 || rows.length() < count)) {
                rows.put(new JSONObject().put("mh_id", r.getInt("mh_id")).put("mh_type", r.getString("mh_type"))
                        .put("mh_url", base + rawUrl(r)).put("thumb_url", base + thumbUrl(r)).put("mh_datetime", r.getString("mh_datetime")));
            }
        }
        return ok(new JSONObject().put("data", rows));
    }

    private JSONObject upload(JSONObject user, JSONObject data, String tmp, String fileName) throws JSONException, IOException {
        String sid = data.optString("sid"), acid = data.optString("acid");
        if (tmp == null || fileName == null || fileName.lastIndexOf('.') < 0) {
            return error(400, "请选择要上传的文件");
        }
        if (!ownsSid(user, sid) || (!acid.isEmpty() && consultOf(user, acid) == null)) {
            return error(403, "无权上传该就诊人的资料");
        }
        JSONObject r = new JSONObject().put("mh_id", nextResource++).put("s_id", sid).put("ac_id", acid)
                .put("mhtype", data.optInt("mhtype", 3))
                .put("mh_type", fileName.substring(fileName.lastIndexOf('.')).toLowerCase(Locale.ROOT))
                .put("mh_datetime", new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(new Date())).put("visble", 0);
        store(r, Files.readAllBytes(new File(tmp).toPath()));
        resources.add(r);
        return ok(new JSONArray().put(new JSONObject().put("id", r.getInt("mh_id")).put("thumburl", thumbUrl(r)).put("rawurl", rawUrl(r))));
    }

    private JSONObject deleteResources(JSONObject user, JSONObject data) throws JSONException {
        List<JSONObject> gone = new ArrayList<>();
        for (String id : data.optString("ids").split(",")) {
            JSONObject r = find(resources, "mh_id", id.trim());
            if (r == null || !(ownsSid(user, r.getString("s_id")) || consultOf(user, r.getString("ac_id")) != null)) {
                return error(404, "资料不存在: " + id);
            }
            gone.add(r);
        }
        for (JSONObject r : gone) {
            resources.remove(r);
            files.remove(rawUrl(r).substring(7));
            files.remove(thumbUrl(r).substring(7));
        }
        return ok(new JSONObject().put("deleted", gone.size()));
    }

    private JSONObject apply(JSONObject user, JSONObject data) throws JSONException {
        String sid = data.optString("sufferid");
        JSONObject sufferer = find(toList(user.optJSONArray("sufferers")), "s_id", sid);
        JSONObject type = find(consultTypes, "code", data.optString("ac_type", "1"));
        if (sufferer == null) {
            return error(400, "就诊人不存在");
        }
        if (type == null) {
            return error(400, "会诊类型不存在");
        }
        JSONObject c = new JSONObject(data.toString());
        c.remove("sufferid");
        c.put("ac_id", String.valueOf(nextConsult++)).put("ac_status", 1).put("s_id", sid)
                .put("s_name", sufferer.getString("name")).put("user_id", user.getString("userId"))
                .put("ac_type", type.getInt("code")).put("ac_type_name", type.getString("name"))
                .put("ac_price", type.getString("price"))
                .put("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));
        consults.add(c);
        return ok(new JSONObject().put("acid", c.getString("ac_id")).put("ac_status", 1).put("ac_price", c.getString("ac_price")));
    }

    private JSONObject payInfo(JSONObject c) throws JSONException {
        int status = c.getInt("ac_status");
        return ok(new JSONObject().put("acid", c.getString("ac_id")).put("subject", c.getString("ac_type_name"))
                .put("total_fee", c.getString("ac_price")).put("ac_status", status)
                .put("ispaid", status >= 2 && status != 19 ? 1 : 0));
    }

    private JSONObject evaluate(JSONObject user, JSONObject data) throws JSONException {
        return withConsult(user, data, c -> {
            if (!c.getString("user_id").equals(user.getString("userId")) || c.getInt("ac_status") != 17) {
                return error(400, "会诊结束后才能评价");
            }
            JSONObject evaluation = new JSONObject(data.toString());
            evaluation.remove("acid");
            c.put("evaluation", evaluation).put("ac_status", 18);
            return ok(new JSONObject(c.toString()));
        });
    }

    private JSONObject members(JSONObject c) throws JSONException {
        JSONArray list = new JSONArray();
        for (String key : new String[]{"user_id", "doctor_id"}) {
            JSONObject u = find(users, "userId", c.optString(key));
            if (u != null) {
                list.put(new JSONObject().put("userId", u.getString("userId")).put("name", u.getString("name"))
                        .put("usertype", u.getInt("usertype")));
            }
        }
        return ok(list);
    }

    private JSONObject waitReport(JSONObject user, JSONObject data) throws JSONException {
        if (user.getInt("usertype") != 2) {
            return error(403, "只有医生可以提交");
        }
        return withConsult(user, data, c -> {
            int status = c.getInt("ac_status");
            if (status < 3 || status > 16) {
                return error(400, "会诊不在进行中");
            }
            c.put("ac_status", 16);
            return ok(new JSONObject().put("acid", c.getString("ac_id")).put("ac_status", 16));
        });
    }

    private JSONObject aliPay(JSONObject c) throws JSONException {
        if (c.getInt("ac_status") != 1) {
            return error(400, "该会诊无需支付");
        }
        String content = "partner=\"2088000000000000\"&seller_id=\"pay@consult-server.example\"&out_trade_no=\""
                + c.getString("ac_id") + "\"&subject=\"" + c.getString("ac_type_name") + "\"&body=\"会诊费\"&total_fee=\""
                + c.getString("ac_price") + "\"&notify_url=\"http://consult-server.example:8080/Applyconsulation/AliNotify\""
                + "&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
        // No merchant key here: the order is signed with MD5 and the salt instead of RSA.
        return ok(new JSONObject().put("content", content).put("sign", md5(content + SALT)));
    }

    private JSONObject wxPay(JSONObject c) throws JSONException {
        if (c.getInt("ac_status") != 1) {
            return error(400, "该会诊无需支付");
        }
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        JSONObject order = new JSONObject().put("appid", "wx0000000000000000").put("noncestr", md5(UUID.randomUUID().toString()).substring(0, 16))
                .put("package", "Sign=WXPay").put("partnerid", "1900000109").put("prepayid", "wx" + timestamp + c.getString("ac_id"))
                .put("timestamp", timestamp);
        // WeChat's rule: the fields in key order, then the key.
        String signed = "appid=" + order.getString("appid") + "&noncestr=" + order.getString("noncestr") + "&package=Sign=WXPay&partnerid="
                + order.getString("partnerid") + "&prepayid=" + order.getString("prepayid") + "&timestamp=" + timestamp + "&key=" + SALT;
        return ok(order.put("sign", md5(signed).toUpperCase(Locale.ROOT)));
    }

    private interface ConsultCall {
        JSONObject on(JSONObject consult) throws JSONException;
    }

    private JSONObject withConsult(JSONObject user, JSONObject data, ConsultCall then) throws JSONException {
        JSONObject c = consultOf(user, data.optString("acid"));
        return c == null ? error(404, "会诊不存在") : then.on(c);
    }

    /** The consult if the user is its patient's account or its doctor. */
    private JSONObject consultOf(JSONObject user, String acid) throws JSONException {
        JSONObject c = find(consults, "ac_id", acid);
        String id = user.getString("userId");
        return c != null && (c.optString("user_id").equals(id) || c.optString("doctor_id").equals(id)) ? c : null;
    }

    /** A patient's own sufferer, or a sufferer of one of the doctor's consults. */
    private boolean ownsSid(JSONObject user, String sid) throws JSONException {
        if (find(toList(user.optJSONArray("sufferers")), "s_id", sid) != null) {
            return true;
        }
        for (JSONObject c : consults) {
            if (c.optString("doctor_id").equals(user.getString("userId")) && c.optString("s_id").equals(sid)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isImage(JSONObject r) {
        return r.optString("mh_type").matches("\\.(jpg|jpeg|png|gif)");
    }

    private static String rawUrl(JSONObject r) {
        return "/files/" + r.optInt("mh_id") + r.optString("mh_type");
    }

    private static String thumbUrl(JSONObject r) {
        return isImage(r) ? rawUrl(r) : "/files/" + r.optInt("mh_id") + "_thumb.jpg";
    }

    private void store(JSONObject r, byte[] bytes) {
        files.put(rawUrl(r).substring(7), bytes);
        if (!isImage(r)) {
            files.put(thumbUrl(r).substring(7), poster);
        }
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject o : list) {
            if (o.optString(key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private static List<JSONObject> toList(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static List<JSONObject> load(File dir, String name) throws IOException, JSONException {
        return toList(new JSONArray(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8)));
    }

    private static JSONObject ok(Object paramdata) {
        try {
            return new JSONObject().put("R", 200).put("Paramdata", paramdata);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("R", code).put("I", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
