// Stand-in for the app's server: a small in-memory HTTP server, seeded from data.json, that does
// each endpoint's work from the request. For tests and local runs only.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.*;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    /** MapUtils.SIGN: every request's sign is md5(request_time + SALT) in lowercase hex. */
    public static final String SALT = "YOUR_SIGN_SALT";
    private static final List<String> OPEN = Arrays.asList("common/send_code", "client/sms_login", "common/version_info");

    /** A record: field names to text values, as in data.json and in the answers. */
    public static class Row extends LinkedHashMap<String, String> {
        String s(String key) {
            String v = get(key);
            return v == null ? "" : v.trim();
        }
    }

    static class Data {
        Row version, caseDefaults;
        List<Row> users, types, lawyers, questions, answers, cases, logs, chats, litigants, files;
    }

    /** A request's parameters, its signed-in user and its uploaded file. */
    static class Req extends Row {
        Row user;
        byte[] file;
        String fileName;

        String need(String key, String message) throws Fail {
            if (s(key).isEmpty()) throw new Fail(400, message);
            return s(key);
        }
    }

    /** A failed request, answered as {"code":code,"message":message,"data":[]}. */
    static class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    interface Handler {
        List<?> handle(Req r) throws Exception;
    }

    private final HttpServer http;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, String> messages = new HashMap<>(), codes = new HashMap<>(), tokens = new HashMap<>();
    private final Map<String, Row> orders = new HashMap<>();
    private final List<Row> auths = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final Data d;
    private final File dir;

    public ApiServer(int port) {
        InputStream in = ApiServer.class.getResourceAsStream("data.json");
        try (Reader reader = new InputStreamReader(in != null ? in : new FileInputStream("stubs/server/data.json"), UTF_8)) {
            d = new Gson().fromJson(reader, Data.class);
            dir = Files.createTempDirectory("apiserver").toFile();
            seedFiles();
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Row c : d.cases) for (String k : d.caseDefaults.keySet()) c.putIfAbsent(k, d.caseDefaults.get(k));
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
        http.start();
    }

    public void stop() {
        http.stop(0);
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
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

    /** The server's log: requests, the SMS codes it "sends" and payments. */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    /** For tests: marks an order paid, as the payment provider's notice would. False if unknown. */
    public synchronized boolean markPaid(String orderNo) {
        Row order = orders.get(orderNo);
        if (order == null) return false;
        order.put("pay_status", "1");
        Row c = find(d.cases, "law_case_id", order.get("law_case_id"));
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

    public static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void on(String path, String message, Handler handler) {
        handlers.put(path, handler);
        messages.put(path, message);
    }

    private void routes() {
        on("common/send_code", "发送成功", r -> {
            // No SMS goes out here: the six-digit code is only kept in memory for client/sms_login
            // and written to the server log, where a test reads it through log().
            String phone = phone(r.s("phone")), code = String.format("%06d", random.nextInt(1000000));
            codes.put(phone, code);
            log("SMS to " + phone + ": " + code);
            return list();
        });
        on("client/sms_login", "登录成功", r -> {
            String mobile = phone(r.s("mobile"));
            if (!r.s("verify_code").equals(codes.get(mobile))) throw new Fail(400, "验证码错误");
            codes.remove(mobile);
            Row u = find(d.users, "mobile", mobile);
            if (u == null) {
                u = row("id", nextId(d.users, "id"), "mobile", mobile, "realname", "", "profile", "", "province", "",
                        "city", "", "district", "", "address", "", "fp_status", "0", "verify_status", "0");
                d.users.add(u);
            }
            String token = hex(16);
            tokens.put(token, u.get("id"));
            return list(user(u, token));
        });
        on("client/user_info", "请求成功", r -> list(user(r.user, r.s("token"))));
        on("client/update_user_info", "修改成功", r -> {
            if (!r.containsKey("profile") && !r.containsKey("realname")) throw new Fail(400, "没有要修改的内容");
            if (r.containsKey("realname")) r.user.put("realname", r.need("realname", "姓名不能为空"));
            if (r.containsKey("profile")) r.user.put("profile", r.s("profile"));
            return list();
        });
        on("common/version_info", "请求成功", r -> {
            Row v = pick(d.version, "force", "version", "version_note", "apk_path");
            v.put("apk_path", url(v.get("apk_path")));
            return list(v);
        });
        on("common/upload", "上传成功", r -> {
            if (r.file == null) throw new Fail(400, "请选择文件");
            String prefix = r.s("other_path").replaceAll("\\W", ""), ext = r.fileName.replaceAll("^.*?(\\.\\w{1,5})?$", "$1");
            String name = (prefix.isEmpty() ? "file" : prefix) + "_" + hex(6) + ext;
            Files.write(new File(dir, name).toPath(), r.file);
            return list(row("path", url(name)));
        });
        on("questions/questions_type", "请求成功", r -> d.types);
        on("questions/create_questions", "提交成功", r -> {
            Row type = find(d.types, "questions_type_id", r.need("questions_type_id", "请选择问题类型"));
            if (type == null) throw new Fail(400, "问题类型不存在");
            String content = r.need("content", "请输入问题内容");
            List<String> images = new ArrayList<>();
            for (String s : r.s("image_path").split(",")) if (!s.trim().isEmpty()) images.add(s.trim());
            if (images.size() > 4) throw new Fail(400, "最多上传4张图片");
            d.questions.add(row("questions_id", nextId(d.questions, "questions_id"), "client_id", r.user.get("id"),
                    "questions_type_id", type.get("questions_type_id"), "content", content,
                    "image_path", String.join(",", images), "lawyer_id", "0", "create_time", now()));
            return list();
        });
        on("questions/index", "请求成功", r -> {
            List<Row> out = new ArrayList<>();
            for (Row q : mine(d.questions, r)) {
                Row l = lawyer(q);
                out.add(0, row("content", q.get("content"), "create_time", q.get("create_time"),
                        "image_path", q.get("image_path"), "lawyer_id", q.get("lawyer_id"),
                        "lawyer_profile", url(l.get("profile")), "lawyer_realname", l.get("realname"),
                        "lawyer_realname_text", l.containsKey("id") ? l.get("realname") + "律师" : "",
                        "questions_id", q.get("questions_id"),
                        "questions_type_title", find(d.types, "questions_type_id", q.get("questions_type_id")).get("questions_type_title")));
            }
            return out;
        });
        on("questions/answers", "请求成功", r -> {
            Row q = question(r);
            List<Row> out = new ArrayList<>();
            for (Row a : where(d.answers, "questions_id", q.get("questions_id"))) out.add(message(a, q, r));
            return out;
        });
        on("questions/send", "发送成功", r -> {
            Row q = question(r);
            d.answers.add(row("questions_id", q.get("questions_id"), "type", "1",
                    "content", r.need("content", "请输入内容"), "create_time", now()));
            return list();
        });
        on("lawcase/index", "请求成功", r -> {
            List<Row> out = new ArrayList<>();
            for (Row c : mine(d.cases, r))
                if (r.s("law_case_status").isEmpty() || r.s("law_case_status").equals(c.get("law_case_status")))
                    out.add(row("law_case_id", c.get("law_case_id"), "law_case_type_title", c.get("law_case_type_title"),
                            "lawyer_realname", lawyer(c).get("realname"), "content", c.get("content"), "create_time", c.get("create_time")));
            out.sort((a, b) -> b.get("create_time").compareTo(a.get("create_time")));
            return page(out, r);
        });
        on("lawcase/info", "请求成功", r -> {
            Row c = lawCase(r), l = lawyer(c);
            Row info = pick(c, "content", "create_time", "law_case_id", "law_case_type_title");
            info.putAll(row("lawyer_profile", url(l.get("profile")), "lawyer_realname", l.get("realname"),
                    "lawyer_star", l.get("star"), "lawyer_tag", l.get("tag")));
            info.putAll(pick(c, "total_fee", "risk_text", "risk", "pay_status", "pay_status_text"));
            return list(info);
        });
        on("lawcase/log", "请求成功", r -> picks(where(d.logs, "law_case_id", lawCase(r).get("law_case_id")),
                "content", "create_time", "law_case_log_id", "step_title"));
        on("lawcase/chat", "请求成功", r -> {
            Row c = lawCase(r);
            List<Row> out = new ArrayList<>();
            for (Row m : where(d.chats, "law_case_id", c.get("law_case_id"))) out.add(message(m, c, r));
            return out;
        });
        on("lawcase/send", "发送成功", r -> {
            Row c = lawCase(r);
            d.chats.add(row("law_case_id", c.get("law_case_id"), "type", "1",
                    "content", r.need("content", "请输入内容"), "create_time", now()));
            return list();
        });
        on("lawcase/litigant", "请求成功", r -> picks(where(d.litigants, "law_case_id", lawCase(r).get("law_case_id")),
                "litigant_id", "litigant_name", "litigant_type_title"));
        on("lawcase/file", "请求成功", r -> {
            List<Row> out = new ArrayList<>();
            for (Row f : where(d.files, "law_case_id", lawCase(r).get("law_case_id")))
                if (f.get("file_title").contains(r.s("keyword"))) {
                    File file = new File(dir, fileName(f));
                    out.add(row("create_time", f.get("create_time"), "file_path", url(file.getName()),
                            "file_size", String.format("%.1fKB", file.length() / 1024.0),
                            "file_title", f.get("file_title"), "file_type", f.get("file_type")));
                }
            return page(out, r);
        });
        on("auth/info", "请求成功", r -> {
            Row a = find(auths, "client_id", r.user.get("id"));
            if (a == null) throw new Fail(404, "尚未提交认证");
            return list(a);
        });
        on("auth/submit", "提交成功，请等待审核", r -> {
            String realname = r.need("realname", "请输入真实姓名"), type = r.s("client_type");
            boolean person = type.equals("1");
            if (!person && !type.equals("2")) throw new Fail(400, "请选择认证类型");
            String idNumber = r.need("id_number", person ? "请输入身份证号" : "请输入统一社会信用代码");
            if (person && !idNumber.matches("\\d{17}[\\dXx]")) throw new Fail(400, "身份证号格式错误");
            r.need("image_front", person ? "请上传身份证正面照片" : "请上传营业执照照片");
            if (person) r.need("image_back", "请上传身份证反面照片");
            Row a = find(auths, "client_id", r.user.get("id"));
            if (a == null) auths.add(a = row("id", nextId(auths, "id"), "client_id", r.user.get("id"), "create_time", now()));
            a.putAll(row("client_type", type, "id_number", idNumber, "image_back", r.s("image_back"),
                    "image_front", r.s("image_front"), "note", "", "realname", realname, "status", "1",
                    "update_time", now(), "verify_status", "1", "verify_status_color", "FF9800",
                    "verify_status_text", "审核中", "verify_time", ""));
            r.user.put("verify_status", "1");
            r.user.put("realname", realname);
            return list();
        });
        on("pay/fee", "请求成功", r -> {
            Row c = lawCase(r);
            if (!"0".equals(c.get("pay_status"))) throw new Fail(400, "该案件无需支付");
            Row o = order(r, new BigDecimal(c.get("total_fee")), c.get("law_case_id"));
            // These WeChat Pay app parameters are made up here and signed in that provider's style
            // (sorted key=value pairs joined by '&', then the key, MD5 in upper case) with a fixed
            // key. No order exists with the provider, so the client's payment cannot complete, and
            // this order turns paid only when markPaid is called.
            Row w = row("partnerid", "1230000001", "prepayid", "wx" + hex(14), "package", "Sign=WXPay",
                    "noncestr", hex(16), "timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            StringBuilder signed = new StringBuilder();
            for (String k : new TreeSet<>(w.keySet())) signed.append(k).append('=').append(w.get(k)).append('&');
            w.put("sign", md5(signed + "key=stand-in-key").toUpperCase());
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
            Row o = order(r, amount, r.s("law_case_id").isEmpty() ? "" : lawCase(r).get("law_case_id"));
            String biz = gson.toJson(row("out_trade_no", o.get("order_no"), "total_amount", o.get("amount"),
                    "subject", "律师服务费", "product_code", "QUICK_MSECURITY_PAY"));
            // Unlike an order string from Alipay's own signing, this one carries no sign or
            // sign_type parameter, so no payment made from it reaches the server; the order is
            // paid only through markPaid.
            return list(row("order_no", o.get("order_no"), "orderstr", "app_id=2021000000000000&biz_content="
                    + URLEncoder.encode(biz, "UTF-8") + "&charset=utf-8&method=alipay.trade.app.pay&timestamp="
                    + URLEncoder.encode(now(), "UTF-8") + "&version=1.0"));
        });
        on("pay/check_pay_result", "支付成功", r -> {
            Row o = orders.get(r.need("order_no", "订单号不能为空"));
            if (o == null || !o.get("client_id").equals(r.user.get("id"))) throw new Fail(404, "订单不存在");
            // Nothing here asks a payment provider: pay_status is "1" only after markPaid, so a
            // test must call markPaid before this check can succeed.
            if (!"1".equals(o.get("pay_status"))) throw new Fail(400, "订单未支付");
            return list(pick(o, "order_no", "pay_status"));
        });
    }

    // ---- endpoint helpers ----

    private static String phone(String phone) throws Fail {
        if (!phone.matches("1\\d{10}")) throw new Fail(400, phone.isEmpty() ? "请输入手机号" : "手机号格式错误");
        return phone;
    }

    private static Row user(Row u, String token) {
        Row m = pick(u, "realname", "profile", "province", "city", "district", "address", "mobile", "fp_status");
        m.putAll(row("token", token, "verify_status", u.get("verify_status")));
        return m;
    }

    private Row question(Req r) throws Fail {
        Row q = find(mine(d.questions, r), "questions_id", r.need("questions_id", "参数错误"));
        if (q == null) throw new Fail(404, "问题不存在");
        return q;
    }

    private Row lawCase(Req r) throws Fail {
        Row c = find(mine(d.cases, r), "law_case_id", r.need("law_case_id", "参数错误"));
        if (c == null) throw new Fail(404, "案件不存在");
        return c;
    }

    /** The lawyer of a question or case, or a blank one. */
    private Row lawyer(Row of) {
        Row l = find(d.lawyers, "id", of.get("lawyer_id"));
        return l != null ? l : row("realname", "", "profile", "", "star", "0", "tag", "");
    }

    /** A chat line of a question or case as QuestionsAnswers: type "1" is the user's, "2" the lawyer's. */
    private Row message(Row m, Row of, Req r) {
        String profile = "1".equals(m.get("type")) ? r.user.get("profile") : url(lawyer(of).get("profile"));
        return row("profile", profile, "content", m.get("content"), "type", m.get("type"),
                "questions_id", of.s("questions_id"), "create_time", m.get("create_time"));
    }

    private Row order(Req r, BigDecimal amount, String caseId) throws Fail {
        if (amount.signum() <= 0) throw new Fail(400, "支付金额错误");
        String no = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", random.nextInt(1000000));
        Row o = row("order_no", no, "client_id", r.user.get("id"), "law_case_id", caseId,
                "amount", amount.setScale(2, RoundingMode.HALF_UP).toPlainString(), "pay_status", "0");
        orders.put(no, o);
        log("order " + no + " created: " + o.get("amount"));
        return o;
    }

    private static List<Row> mine(List<Row> all, Req r) {
        return where(all, "client_id", r.user.get("id"));
    }

    private static List<Row> page(List<Row> all, Req r) throws Fail {
        try {
            int index = Integer.parseInt(r.s("page_index").isEmpty() ? "1" : r.s("page_index"));
            int size = Integer.parseInt(r.s("page_size").isEmpty() ? "10" : r.s("page_size"));
            if (index < 1 || size < 1 || index > 10000 || size > 1000) throw new NumberFormatException();
            return all.subList(Math.min((index - 1) * size, all.size()), Math.min(index * size, all.size()));
        } catch (NumberFormatException e) {
            throw new Fail(400, "分页参数错误");
        }
    }

    // ---- small helpers ----

    private static List<Object> list(Object... items) {
        return Arrays.asList(items);
    }

    private static Row row(String... kv) {
        Row m = new Row();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return m;
    }

    private static Row pick(Row src, String... keys) {
        Row m = new Row();
        for (String k : keys) m.put(k, src.s(k));
        return m;
    }

    private static List<Row> picks(List<Row> all, String... keys) {
        List<Row> out = new ArrayList<>();
        for (Row m : all) out.add(pick(m, keys));
        return out;
    }

    private static List<Row> where(List<Row> all, String key, String value) {
        List<Row> out = new ArrayList<>();
        for (Row m : all) if (m.s(key).equals(value)) out.add(m);
        return out;
    }

    private static Row find(List<Row> all, String key, String value) {
        List<Row> found = where(all, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String nextId(List<Row> all, String key) {
        int max = 0;
        for (Row m : all) max = Math.max(max, Integer.parseInt(m.get(key)));
        return String.valueOf(max + 1);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private String origin() {
        return "http://127.0.0.1:" + port();
    }

    /** The served address of a stored file; empty and absolute values stay as they are. */
    private String url(String name) {
        return name.isEmpty() || name.startsWith("http") ? name : origin() + "/files/" + name;
    }

    private static String fileName(Row f) {
        return "case" + f.get("law_case_id") + "_" + f.get("id") + ("2".equals(f.get("file_type")) ? ".pdf" : ".png");
    }

    /** Writes the seeded case files and lawyer avatars: one-page PDFs and plain PNG images. */
    private void seedFiles() throws IOException {
        List<String> names = new ArrayList<>();
        for (Row l : d.lawyers) names.add(l.get("profile"));
        for (Row f : d.files) names.add(fileName(f));
        for (String name : names) {
            File file = new File(dir, name);
            if (name.endsWith(".pdf")) {
                Files.write(file.toPath(), pdf("Case file " + name).getBytes(ISO_8859_1));
            } else {
                BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                for (int i = 0; i < 64 * 64; i++) img.setRGB(i % 64, i / 64, name.hashCode() | 0x404040);
                ImageIO.write(img, "png", file);
            }
        }
        // The update's package: a few bytes standing in for the app.
        Files.write(new File(dir, d.version.get("apk_path")).toPath(), "client app package".getBytes(ISO_8859_1));
    }

    private static String pdf(String text) {
        String stream = "BT /F1 14 Tf 20 50 Td (" + text + ") Tj ET";
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 100]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                "<</Length " + stream.length() + ">>\nstream\n" + stream + "\nendstream",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        StringBuilder s = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", s.length()));
            s.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        return s + "xref\n0 6\n" + xref + "trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n" + s.length() + "\n%%EOF\n";
    }

    // ---- HTTP ----

    private void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
        File file = new File(dir, name);
        if (path.startsWith("/api/")) {
            api(x, path.substring(5));
        } else if (path.equals("/files/" + name) && file.isFile()) {
            String type = URLConnection.guessContentTypeFromName(name);
            send(x, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else if (path.equals("/privacy.html")) {
            send(x, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>隐私政策</title>"
                    + "</head><body><h1>隐私政策</h1><p>我们仅为提供法律服务收集您的手机号、认证信息和您上传的材料，"
                    + "不会向第三方出售您的个人信息。</p></body></html>").getBytes(UTF_8));
        } else {
            send(x, 404, "text/plain", "Not Found".getBytes(UTF_8));
        }
    }

    private void api(HttpExchange x, String path) throws IOException {
        byte[] body = read(x.getRequestBody());
        String type = x.getRequestHeaders().getFirst("Content-Type"), query = x.getRequestURI().getRawQuery();
        Map<String, Object> answer = new LinkedHashMap<>();
        List<Object> data = new ArrayList<>();
        synchronized (this) {
            int code = 200;
            String message = messages.get(path);
            try {
                Handler handler = handlers.get(path);
                if (handler == null) throw new Fail(404, "接口不存在");
                Req r = new Req();
                form(query != null ? query : "", r);
                if (type != null && type.toLowerCase().startsWith("multipart/form-data")) multipart(body, type, r);
                else form(new String(body, UTF_8), r);
                if (r.s("request_time").isEmpty() || !md5(r.s("request_time") + SALT).equals(r.s("sign")))
                    throw new Fail(401, "签名错误");
                r.user = find(d.users, "id", tokens.get(r.s("token")));
                if (r.user == null && !OPEN.contains(path)) throw new Fail(401, "请先登录");
                data.addAll(handler.handle(r));
            } catch (Fail f) {
                code = f.code;
                message = f.getMessage();
            } catch (Exception e) {
                code = 500;
                message = "服务器错误：" + e;
            }
            log(x.getRequestMethod() + " /api/" + path + " -> " + code + " " + message);
            answer.put("code", code);
            answer.put("message", message);
            answer.put("data", data);
        }
        send(x, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(UTF_8));
    }

    private static void form(String body, Req r) throws IOException {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) r.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\""), FILE = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    /** Parses multipart/form-data: text parts become parameters, the part named "upload" the file. */
    private static void multipart(byte[] body, String type, Req r) throws Fail {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!b.find()) throw new Fail(400, "请求格式错误");
        byte[] sep = ("\r\n--" + b.group(1)).getBytes(ISO_8859_1), all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        for (int at = indexOf(all, sep, 0); at >= 0; ) {
            int start = at + sep.length;
            if (start + 1 < all.length && all[start] == '-' && all[start + 1] == '-') return;
            int head = indexOf(all, "\r\n\r\n".getBytes(ISO_8859_1), start);
            at = head < 0 ? -1 : indexOf(all, sep, head + 4);
            if (at < 0) break;
            String headers = new String(all, start, head - start, UTF_8);
            Matcher name = NAME.matcher(headers), file = FILE.matcher(headers);
            byte[] value = Arrays.copyOfRange(all, head + 4, at);
            if (!name.find()) continue;
            if (!file.find()) {
                r.put(name.group(1), new String(value, UTF_8));
            } else if (name.group(1).equals("upload")) {
                r.file = value;
                r.fileName = file.group(1);
            }
        }
        throw new Fail(400, "请求格式错误");
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        next:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue next;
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

    private synchronized void log(String line) {
        log.add(line);
        System.out.println(line);
    }
}
