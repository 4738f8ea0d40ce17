// Stand-in for the app's server: a small in-memory HTTP server, seeded from data.json,
// that does each endpoint's work from the request. Only for tests and local runs.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ApiServer {
    /** The salt of MapUtils.SIGN: sign = md5(request_time + SALT). */
    public static final String SALT = "YOUR_SIGN_SALT";
    private static final String WX_PARTNER = "1230000001", WX_KEY = "stand-in-key";
    private static final List<String> OPEN = Arrays.asList("common/send_code", "client/sms_login", "common/version_info");

    /** The seed data, and the live data once loaded. */
    static class Data {
        Map<String, String> version, caseDefaults;
        List<Map<String, String>> users, types, lawyers, questions, answers, cases, logs, chats, litigants, files;
    }

    /** A failed request: answered as {"code":code,"message":message,"data":[]}. */
    static class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One API call: its parameters, the signed-in user and an uploaded file, if any. */
    static class Req {
        final Map<String, String> p = new HashMap<>();
        Map<String, String> user;
        byte[] file;
        String fileName;

        String s(String key) {
            String v = p.get(key);
            return v == null ? "" : v.trim();
        }

        String need(String key, String message) throws Fail {
            if (s(key).isEmpty()) throw new Fail(400, message);
            return s(key);
        }

        int num(String key, int def) throws Fail {
            try {
                return s(key).isEmpty() ? def : Integer.parseInt(s(key));
            } catch (NumberFormatException e) {
                throw new Fail(400, "参数错误：" + key);
            }
        }
    }

    interface Handler {
        List<?> handle(Req r) throws Exception;
    }

    private static class Route {
        final String message;
        final Handler handler;

        Route(String message, Handler handler) {
            this.message = message;
            this.handler = handler;
        }
    }

    private final HttpServer http;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Route> routes = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>(), tokens = new HashMap<>();
    private final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    private final List<Map<String, String>> auths = new ArrayList<>();
    private final Data d;
    private final File dir;

    public ApiServer(int port) {
        try {
            d = load();
            dir = Files.createTempDirectory("apiserver").toFile();
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/", this::serve);
        routes();
    }

    public static void main(String[] args) {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8077);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in server at " + server.baseUrl());
    }

    public void start() {
        try {
            seedFiles();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.start();
    }

    public void stop() {
        http.stop(0);
        File[] all = dir.listFiles();
        if (all != null) for (File f : all) f.delete();
        dir.delete();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return origin() + "/api/";
    }

    public String privacyUrl() {
        return origin() + "/privacy.html";
    }

    /** The server's log: requests, SMS codes and payments. */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    /** Marks an order paid, as the payment provider's notice would; tests only. False if unknown. */
    public synchronized boolean markPaid(String orderNo) {
        Map<String, String> order = orders.get(orderNo);
        if (order == null) return false;
        order.put("pay_status", "1");
        Map<String, String> c = find(d.cases, "law_case_id", order.get("law_case_id"));
        if (c != null) {
            c.put("pay_status", "1");
            c.put("pay_status_text", "已支付");
        }
        log("order " + orderNo + " paid");
        return true;
    }

    public synchronized void setVersion(String version, String force) {
        d.version.put("version", version);
        d.version.put("force", force);
    }

    private String origin() {
        return "http://127.0.0.1:" + port();
    }

    private void log(String line) {
        log.add(line);
        System.out.println(line);
    }

    private static Data load() throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream("data.json");
        if (in == null) in = new FileInputStream("stubs/server/data.json");
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Data data = new Gson().fromJson(reader, Data.class);
            for (Map<String, String> c : data.cases)
                for (Map.Entry<String, String> e : data.caseDefaults.entrySet()) c.putIfAbsent(e.getKey(), e.getValue());
            return data;
        }
    }

    private void on(String path, String message, Handler handler) {
        routes.put(path, new Route(message, handler));
    }

    private void routes() {
        on("common/send_code", "发送成功", r -> {
            String phone = phone(r.s("phone"));
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(phone, code);
            log("SMS to " + phone + ": " + code);
            return list();
        });
        on("client/sms_login", "登录成功", r -> {
            String mobile = phone(r.s("mobile"));
            if (r.s("verify_code").isEmpty() || !r.s("verify_code").equals(codes.get(mobile))) throw new Fail(400, "验证码错误");
            codes.remove(mobile);
            Map<String, String> u = find(d.users, "mobile", mobile);
            if (u == null) {
                u = map("id", nextId(d.users, "id"), "mobile", mobile, "realname", "", "profile", "", "province", "",
                        "city", "", "district", "", "address", "", "fp_status", "0", "verify_status", "0");
                d.users.add(u);
            }
            String token = hex(16);
            tokens.put(token, u.get("id"));
            return list(user(u, token));
        });
        on("client/user_info", "请求成功", r -> list(user(r.user, r.s("token"))));
        on("client/update_user_info", "修改成功", r -> {
            if (!r.p.containsKey("profile") && !r.p.containsKey("realname")) throw new Fail(400, "没有要修改的内容");
            if (r.p.containsKey("realname")) r.user.put("realname", r.need("realname", "姓名不能为空"));
            if (r.p.containsKey("profile")) r.user.put("profile", r.s("profile"));
            return list();
        });
        on("common/version_info", "请求成功", r -> list(map("force", d.version.get("force"), "version",
                d.version.get("version"), "version_note", d.version.get("version_note"), "apk_path", url(d.version.get("apk_path")))));
        on("common/upload", "上传成功", r -> {
            if (r.file == null) throw new Fail(400, "请选择文件");
            String ext = r.fileName.replaceAll("^.*?(\\.[A-Za-z0-9]{1,5})?$", "$1");
            String prefix = r.s("other_path").replaceAll("[^A-Za-z0-9_]", "");
            String name = (prefix.isEmpty() ? "file" : prefix) + "_" + hex(6) + ext;
            Files.write(new File(dir, name).toPath(), r.file);
            return list(map("path", url(name)));
        });
        on("questions/questions_type", "请求成功", r -> d.types);
        on("questions/create_questions", "提交成功", r -> {
            Map<String, String> type = find(d.types, "questions_type_id", r.need("questions_type_id", "请选择问题类型"));
            if (type == null) throw new Fail(400, "问题类型不存在");
            String content = r.need("content", "请输入问题内容");
            List<String> images = new ArrayList<>();
            for (String s : r.s("image_path").split(",")) if (!s.trim().isEmpty()) images.add(s.trim());
            if (images.size() > 4) throw new Fail(400, "最多上传4张图片");
            d.questions.add(map("questions_id", nextId(d.questions, "questions_id"), "client_id", r.user.get("id"),
                    "questions_type_id", type.get("questions_type_id"), "content", content,
                    "image_path", String.join(",", images), "lawyer_id", "0", "create_time", now()));
            return list();
        });
        on("questions/index", "请求成功", r -> {
            List<Map<String, String>> out = new ArrayList<>();
            for (Map<String, String> q : mine(d.questions, r)) {
                Map<String, String> l = find(d.lawyers, "id", q.get("lawyer_id"));
                out.add(0, map("content", q.get("content"), "create_time", q.get("create_time"),
                        "image_path", q.get("image_path"), "lawyer_id", q.get("lawyer_id"),
                        "lawyer_profile", l == null ? "" : url(l.get("profile")),
                        "lawyer_realname", l == null ? "" : l.get("realname"),
                        "lawyer_realname_text", l == null ? "" : l.get("realname") + "律师",
                        "questions_id", q.get("questions_id"),
                        "questions_type_title", find(d.types, "questions_type_id", q.get("questions_type_id")).get("questions_type_title")));
            }
            return out;
        });
        on("questions/answers", "请求成功", r -> {
            Map<String, String> q = question(r);
            List<Map<String, String>> out = new ArrayList<>();
            for (Map<String, String> a : where(d.answers, "questions_id", q.get("questions_id")))
                out.add(message(a, q.get("lawyer_id"), q.get("questions_id")));
            return out;
        });
        on("questions/send", "发送成功", r -> {
            Map<String, String> q = question(r);
            d.answers.add(map("questions_id", q.get("questions_id"), "type", "1",
                    "content", r.need("content", "请输入内容"), "create_time", now()));
            return list();
        });
        on("lawcase/index", "请求成功", r -> {
            List<Map<String, String>> out = new ArrayList<>();
            for (Map<String, String> c : mine(d.cases, r))
                if (r.s("law_case_status").isEmpty() || r.s("law_case_status").equals(c.get("law_case_status")))
                    out.add(map("law_case_id", c.get("law_case_id"), "law_case_type_title", c.get("law_case_type_title"),
                            "lawyer_realname", lawyer(c).get("realname"), "content", c.get("content"), "create_time", c.get("create_time")));
            out.sort((a, b) -> b.get("create_time").compareTo(a.get("create_time")));
            return page(out, r);
        });
        on("lawcase/info", "请求成功", r -> {
            Map<String, String> c = lawCase(r), l = lawyer(c);
            return list(map("content", c.get("content"), "create_time", c.get("create_time"),
                    "law_case_id", c.get("law_case_id"), "law_case_type_title", c.get("law_case_type_title"),
                    "lawyer_profile", url(l.get("profile")), "lawyer_realname", l.get("realname"),
                    "lawyer_star", l.get("star"), "lawyer_tag", l.get("tag"), "total_fee", c.get("total_fee"),
                    "risk_text", c.get("risk_text"), "risk", c.get("risk"),
                    "pay_status", c.get("pay_status"), "pay_status_text", c.get("pay_status_text")));
        });
        on("lawcase/log", "请求成功", r -> {
            List<Map<String, String>> out = new ArrayList<>();
            for (Map<String, String> s : where(d.logs, "law_case_id", lawCase(r).get("law_case_id")))
                out.add(pick(s, "content", "create_time", "law_case_log_id", "step_title"));
            return out;
        });
        on("lawcase/chat", "请求成功", r -> {
            Map<String, String> c = lawCase(r);
            List<Map<String, String>> out = new ArrayList<>();
            for (Map<String, String> m : where(d.chats, "law_case_id", c.get("law_case_id")))
                out.add(message(m, c.get("lawyer_id"), ""));
            return out;
        });
        on("lawcase/send", "发送成功", r -> {
            Map<String, String> c = lawCase(r);
            d.chats.add(map("law_case_id", c.get("law_case_id"), "type", "1",
                    "content", r.need("content", "请输入内容"), "create_time", now()));
            return list();
        });
        on("lawcase/litigant", "请求成功", r -> {
            List<Map<String, String>> out = new ArrayList<>();
            for (Map<String, String> l : where(d.litigants, "law_case_id", lawCase(r).get("law_case_id")))
                out.add(pick(l, "litigant_id", "litigant_name", "litigant_type_title"));
            return out;
        });
        on("lawcase/file", "请求成功", r -> {
            List<Map<String, String>> out = new ArrayList<>();
            for (Map<String, String> f : where(d.files, "law_case_id", lawCase(r).get("law_case_id")))
                if (f.get("file_title").contains(r.s("keyword"))) {
                    File file = new File(dir, fileName(f));
                    out.add(map("create_time", f.get("create_time"), "file_path", url(file.getName()),
                            "file_size", String.format("%.1fKB", file.length() / 1024.0),
                            "file_title", f.get("file_title"), "file_type", f.get("file_type")));
                }
            return page(out, r);
        });
        on("auth/info", "请求成功", r -> {
            Map<String, String> a = find(auths, "client_id", r.user.get("id"));
            if (a == null) throw new Fail(404, "尚未提交认证");
            return list(a);
        });
        on("auth/submit", "提交成功，请等待审核", r -> {
            String realname = r.need("realname", "请输入真实姓名"), type = r.s("client_type");
            if (!type.equals("1") && !type.equals("2")) throw new Fail(400, "请选择认证类型");
            String idNumber = r.need("id_number", type.equals("1") ? "请输入身份证号" : "请输入统一社会信用代码");
            if (type.equals("1") && !idNumber.matches("\\d{17}[\\dXx]")) throw new Fail(400, "身份证号格式错误");
            r.need("image_front", type.equals("1") ? "请上传身份证正面照片" : "请上传营业执照照片");
            if (type.equals("1")) r.need("image_back", "请上传身份证反面照片");
            Map<String, String> a = find(auths, "client_id", r.user.get("id"));
            if (a == null) {
                a = map("id", nextId(auths, "id"), "client_id", r.user.get("id"), "create_time", now());
                auths.add(a);
            }
            a.putAll(map("client_type", type, "id_number", idNumber, "image_front", r.s("image_front"),
                    "image_back", r.s("image_back"), "note", "", "realname", realname, "status", "1",
                    "update_time", now(), "verify_status", "1", "verify_status_color", "FF9800",
                    "verify_status_text", "审核中", "verify_time", ""));
            r.user.put("verify_status", "1");
            r.user.put("realname", realname);
            return list();
        });
        on("pay/fee", "请求成功", r -> {
            Map<String, String> c = lawCase(r);
            if ("1".equals(c.get("pay_status"))) throw new Fail(400, "该案件无需支付");
            Map<String, String> o = order(r, new BigDecimal(c.get("total_fee")), c.get("law_case_id"));
            Map<String, String> w = map("partnerid", WX_PARTNER, "prepayid", "wx" + hex(14), "package", "Sign=WXPay",
                    "noncestr", hex(16), "timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            w.put("sign", md5("noncestr=" + w.get("noncestr") + "&package=Sign=WXPay&partnerid=" + WX_PARTNER
                    + "&prepayid=" + w.get("prepayid") + "&timestamp=" + w.get("timestamp") + "&key=" + WX_KEY).toUpperCase());
            w.put("order_no", o.get("order_no"));
            return list(w);
        });
        on("pay/alipay", "请求成功", r -> {
            BigDecimal amount;
            try {
                amount = new BigDecimal(r.need("pay_amount", "支付金额错误"));
            } catch (NumberFormatException e) {
                throw new Fail(400, "支付金额错误");
            }
            String caseId = r.s("law_case_id").isEmpty() ? "" : lawCase(r).get("law_case_id");
            Map<String, String> o = order(r, amount, caseId);
            String biz = gson.toJson(map("out_trade_no", o.get("order_no"), "total_amount", o.get("amount"),
                    "subject", "律师服务费", "product_code", "QUICK_MSECURITY_PAY"));
            return list(map("order_no", o.get("order_no"), "orderstr", "app_id=2021000000000000&biz_content=" + enc(biz)
                    + "&charset=utf-8&method=alipay.trade.app.pay&timestamp=" + enc(now()) + "&version=1.0"));
        });
        on("pay/check_pay_result", "支付成功", r -> {
            Map<String, String> o = orders.get(r.need("order_no", "订单号不能为空"));
            if (o == null || !o.get("client_id").equals(r.user.get("id"))) throw new Fail(404, "订单不存在");
            if (!"1".equals(o.get("pay_status"))) throw new Fail(400, "订单未支付");
            return list(map("order_no", o.get("order_no"), "pay_status", "1"));
        });
    }

    // ---- endpoint helpers ----

    private static String phone(String phone) throws Fail {
        if (phone.isEmpty()) throw new Fail(400, "请输入手机号");
        if (!phone.matches("1\\d{10}")) throw new Fail(400, "手机号格式错误");
        return phone;
    }

    private static Map<String, String> user(Map<String, String> u, String token) {
        Map<String, String> m = pick(u, "realname", "profile", "province", "city", "district", "address", "mobile", "fp_status");
        m.put("token", token);
        m.put("verify_status", u.get("verify_status"));
        return m;
    }

    private Map<String, String> question(Req r) throws Fail {
        Map<String, String> q = find(mine(d.questions, r), "questions_id", r.need("questions_id", "参数错误：questions_id"));
        if (q == null) throw new Fail(404, "问题不存在");
        return q;
    }

    private Map<String, String> lawCase(Req r) throws Fail {
        Map<String, String> c = find(mine(d.cases, r), "law_case_id", r.need("law_case_id", "参数错误：law_case_id"));
        if (c == null) throw new Fail(404, "案件不存在");
        return c;
    }

    private Map<String, String> lawyer(Map<String, String> c) {
        Map<String, String> l = find(d.lawyers, "id", c.get("lawyer_id"));
        return l != null ? l : map("realname", "", "profile", "", "star", "0", "tag", "");
    }

    /** A chat line as QuestionsAnswers: type "1" speaks with the user's avatar, "2" with the lawyer's. */
    private Map<String, String> message(Map<String, String> m, String lawyerId, String questionsId) {
        Map<String, String> l = find(d.lawyers, "id", lawyerId);
        String profile = "1".equals(m.get("type")) ? currentProfile(m) : l == null ? "" : url(l.get("profile"));
        return map("profile", profile, "content", m.get("content"), "type", m.get("type"),
                "questions_id", questionsId, "create_time", m.get("create_time"));
    }

    private String currentProfile(Map<String, String> m) {
        Map<String, String> owner = m.containsKey("questions_id")
                ? find(d.questions, "questions_id", m.get("questions_id")) : find(d.cases, "law_case_id", m.get("law_case_id"));
        Map<String, String> u = find(d.users, "id", owner.get("client_id"));
        return u.get("profile");
    }

    private Map<String, String> order(Req r, BigDecimal amount, String caseId) throws Fail {
        if (amount.signum() <= 0) throw new Fail(400, "支付金额错误");
        String no = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", random.nextInt(1000000));
        Map<String, String> o = map("order_no", no, "client_id", r.user.get("id"), "law_case_id", caseId,
                "amount", amount.setScale(2, RoundingMode.HALF_UP).toPlainString(), "pay_status", "0");
        orders.put(no, o);
        log("order " + no + " created: " + o.get("amount"));
        return o;
    }

    private static List<Map<String, String>> mine(List<Map<String, String>> all, Req r) {
        return where(all, "client_id", r.user.get("id"));
    }

    private static <T> List<T> page(List<T> all, Req r) throws Fail {
        int index = r.num("page_index", 1), size = r.num("page_size", 10);
        if (index < 1 || size < 1) throw new Fail(400, "分页参数错误");
        long from = Math.min((long) (index - 1) * size, all.size());
        return all.subList((int) from, (int) Math.min(from + size, all.size()));
    }

    // ---- small data helpers ----

    private static List<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return m;
    }

    private static Map<String, String> pick(Map<String, String> src, String... keys) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : keys) m.put(k, src.get(k) == null ? "" : src.get(k));
        return m;
    }

    private static List<Map<String, String>> where(List<Map<String, String>> all, String key, String value) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : all) if (value != null && value.equals(m.get(key))) out.add(m);
        return out;
    }

    private static Map<String, String> find(List<Map<String, String>> all, String key, String value) {
        List<Map<String, String>> found = where(all, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String nextId(List<Map<String, String>> all, String key) {
        int max = 0;
        for (Map<String, String> m : all) max = Math.max(max, Integer.parseInt(m.get(key)));
        return String.valueOf(max + 1);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return toHex(b);
    }

    private static String toHex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    public static String md5(String s) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** A served address for a stored file name; empty and absolute values stay as they are. */
    private String url(String name) {
        return name == null || name.isEmpty() || name.startsWith("http") ? (name == null ? "" : name) : origin() + "/files/" + name;
    }

    private static String fileName(Map<String, String> f) {
        return "case" + f.get("law_case_id") + "_" + f.get("id") + ("2".equals(f.get("file_type")) ? ".pdf" : ".png");
    }

    /** Writes the seeded case files and lawyer avatars: small PNG images and one-page PDFs. */
    private void seedFiles() throws IOException {
        List<String> names = new ArrayList<>();
        for (Map<String, String> l : d.lawyers) names.add(l.get("profile"));
        for (Map<String, String> f : d.files) names.add(fileName(f));
        for (String name : names) {
            File file = new File(dir, name);
            if (name.endsWith(".pdf")) {
                Files.write(file.toPath(), pdf("Case file " + name).getBytes(StandardCharsets.US_ASCII));
            } else {
                BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                for (int i = 0; i < 64 * 64; i++) img.setRGB(i % 64, i / 64, name.hashCode() | 0x404040);
                ImageIO.write(img, "png", file);
            }
        }
    }

    private static String pdf(String text) {
        String stream = "BT /F1 14 Tf 20 50 Td (" + text + ") Tj ET";
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 100]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                "<</Length " + stream.length() + ">>\nstream\n" + stream + "\nendstream",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        StringBuilder s = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(s.length());
            s.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = s.length();
        s.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) s.append(String.format("%010d 00000 n \n", o));
        return s.append("trailer\n<</Size ").append(objects.length + 1).append("/Root 1 0 R>>\nstartxref\n")
                .append(xref).append("\n%%EOF\n").toString();
    }

    // ---- HTTP ----

    private void serve(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                api(x, path.substring(5));
            } else if (path.startsWith("/files/") && path.indexOf('/', 7) < 0 && !path.contains("..")
                    && new File(dir, path.substring(7)).isFile()) {
                File f = new File(dir, path.substring(7));
                String type = f.getName().endsWith(".pdf") ? "application/pdf"
                        : f.getName().endsWith(".png") ? "image/png" : f.getName().matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
                send(x, 200, type, Files.readAllBytes(f.toPath()));
            } else if (path.equals("/privacy.html")) {
                send(x, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>隐私政策</title></head>"
                        + "<body><h1>隐私政策</h1><p>我们仅为提供法律服务收集您的手机号、实名认证信息及您上传的材料，"
                        + "不会向第三方出售您的个人信息。您可以随时联系我们查询、更正或删除您的信息。</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                send(x, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            x.close();
        }
    }

    private void api(HttpExchange x, String path) throws IOException {
        byte[] body = read(x.getRequestBody());
        String type = x.getRequestHeaders().getFirst("Content-Type");
        int code = 200;
        String message;
        List<Object> data = new ArrayList<>();
        synchronized (this) {
            try {
                Route route = routes.get(path);
                if (route == null) throw new Fail(404, "接口不存在");
                Req r = new Req();
                if (x.getRequestURI().getRawQuery() != null) form(x.getRequestURI().getRawQuery(), r);
                if (type != null && type.toLowerCase().startsWith("multipart/form-data")) multipart(body, type, r);
                else form(new String(body, StandardCharsets.UTF_8), r);
                if (r.s("request_time").isEmpty() || !md5(r.s("request_time") + SALT).equals(r.s("sign")))
                    throw new Fail(401, "签名错误");
                if (!OPEN.contains(path)) {
                    r.user = find(d.users, "id", tokens.get(r.s("token")));
                    if (r.user == null) throw new Fail(401, "请先登录");
                }
                data.addAll(route.handler.handle(r));
                message = route.message;
            } catch (Fail f) {
                code = f.code;
                message = f.getMessage();
            } catch (Exception e) {
                code = 500;
                message = "服务器错误";
                e.printStackTrace();
            }
            log(x.getRequestMethod() + " /api/" + path + " -> " + code + " " + message);
        }
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("code", code);
        envelope.put("message", message);
        envelope.put("data", data);
        send(x, 200, "application/json; charset=utf-8", gson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private static void form(String body, Req r) throws IOException {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            r.p.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\""), FILE = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    /** Parses a multipart/form-data body: text fields go to the parameters, the "upload" part to the file. */
    private static void multipart(byte[] body, String type, Req r) throws Fail {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!b.find()) throw new Fail(400, "请求格式错误");
        byte[] all = new byte[body.length + 2], sep = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int at = indexOf(all, sep, 0);
        while (at >= 0) {
            int start = at + sep.length;
            if (start + 1 < all.length && all[start] == '-' && all[start + 1] == '-') return;
            int head = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = head < 0 ? -1 : indexOf(all, sep, head + 4);
            if (next < 0) throw new Fail(400, "请求格式错误");
            String headers = new String(all, start, head - start, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers), file = FILE.matcher(headers);
            byte[] value = Arrays.copyOfRange(all, head + 4, next);
            if (name.find()) {
                if (!file.find()) {
                    r.p.put(name.group(1), new String(value, StandardCharsets.UTF_8));
                } else if (name.group(1).equals("upload")) {
                    r.file = value;
                    r.fileName = file.group(1);
                }
            }
            at = next;
        }
        throw new Fail(400, "请求格式错误");
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
