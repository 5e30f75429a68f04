// Stand-in for the app's backend (the .ashx endpoints under the backend_base_url setting) and for the
// Qiniu upload and download servers (the upload_host setting), none of which can be had: one JDK HTTP
// server on 127.0.0.1 that keeps each user's folders, files, notes and advice, the message board,
// crash reports and the uploaded bytes in memory. Run: java -cp <app classes>:<fastjson jar> server.BackendServer 18080 [admin user ids]
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.daldaria.beifen.util.SignUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {
    static final String ACCESS_KEY = "beifen-ak", SECRET_KEY = "beifen-sk";
    static final long QUOTA_KB = 1024 * 1024; // 1 GB per user
    static final int PAGE_SIZE = 20;
    static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final HttpServer http;
    private final Map<String, User> users = new HashMap<>();
    /**
     * One map holds the uploads for both buckets. The pic and video tokens differ only in their
     * scope, and no scope is checked, so a key sent under either token overwrites the same entry;
     * Qiniu keeps keys per bucket.
     */
    private final Map<String, byte[]> stored = new HashMap<>(); // upload key -> bytes as sent (encrypted)
    private final Map<String, ByteArrayOutputStream> blocks = new HashMap<>(); // chunk ctx -> block so far
    private final List<JSONObject> messages = new ArrayList<>(); // message board, newest first
    /** User ids that may delete board messages (XMGetMessageList answers ext = 1 for them). */
    public final Set<String> admins = new HashSet<>();
    /** Crash reports posted to XMELog (UserID, PostTime, Error), oldest first. */
    public final List<JSONObject> crashReports = new ArrayList<>();
    /** The version XMGetVersion offers; an app with a lower version code is offered the update. */
    public int latestVersion = 2;
    private final byte[] apk = new byte[100 * 1024];
    private int nextId = 1;

    static class User {
        final String id;
        final List<JSONObject> folders = new ArrayList<>(), files = new ArrayList<>();
        final List<JSONObject> notes = new ArrayList<>(), advice = new ArrayList<>(); // newest first

        User(String id) {
            this.id = id;
        }
    }

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", ex -> {
            synchronized (this) {
                handle(ex);
            }
        });
        System.arraycopy(new byte[]{'P', 'K', 3, 4}, 0, apk, 0, 4);
    }

    public static BackendServer start(int port) {
        try {
            BackendServer server = new BackendServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        BackendServer server = start(port);
        server.admins.addAll(Arrays.asList(args).subList(Math.min(1, args.length), args.length));
        System.out.println("BackendServer on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        try {
            if (path.endsWith(".ashx")) {
                String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
                json(ex, 200, ashx(name, form(new String(body, StandardCharsets.UTF_8)), base));
            } else if (path.startsWith("/f/")) {
                file(ex, stored.get(path.substring(3)));
            } else if (path.equals("/apk/beifen.apk")) {
                file(ex, apk);
            } else {
                upload(ex, path, body, base);
            }
        } catch (Exception e) {
            json(ex, 500, new JSONObject().fluentPut("error", String.valueOf(e)));
        }
    }

    // ---- backend (.ashx): form fields in, {code, des, result, ext...} out ----

    private JSONObject ashx(String name, Map<String, String> p, String base) {
        String uid = p.getOrDefault("userid", "");
        if (!SignUtil.sign(p.getOrDefault("timestamp", ""), uid).equals(p.get("token"))) {
            return fail("请求校验失败，请重新登录");
        }
        User u = users.computeIfAbsent(uid, User::new);
        if (u.folders.isEmpty()) {
            addFolder(u, "默认相册", 0, 1);
            addFolder(u, "默认视频", 1, 1);
        }
        int page = num(p, "pagenum");
        switch (name) {
            case "XMAddFolder":
                return ok(addFolder(u, p.get("foldername"), num(p, "type"), 0));
            case "XMDelFolder": {
                JSONObject f = find(u.folders, "FolderID", num(p, "folderid"));
                if (f == null) return fail("文件夹不存在");
                if (f.getIntValue("IsDefault") == 1) return fail("默认文件夹不能删除");
                u.folders.remove(f);
                u.files.removeIf(x -> x.getIntValue("FolderID") == f.getIntValue("FolderID"));
                return ok(null);
            }
            case "XMEditFolder": {
                JSONObject f = find(u.folders, "FolderID", num(p, "folderid"));
                if (f == null) return fail("文件夹不存在");
                f.put("pic".equals(p.get("key")) ? "Pic" : "FolderName", p.get("value1"));
                return ok(f);
            }
            case "DDAXMGetFolderList": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject f : u.folders) {
                    if (f.getIntValue("PicType") != num(p, "type")) continue;
                    JSONObject item = new JSONObject(new HashMap<>(f));
                    String cover = f.getString("Pic").isEmpty() ? "" : base + "f/" + f.getString("Pic");
                    int count = 0;
                    for (JSONObject file : u.files) {
                        if (file.getIntValue("FolderID") != f.getIntValue("FolderID")) continue;
                        count++;
                        if (f.getString("Pic").isEmpty()) cover = file.getString("PicNew");
                    }
                    list.add(item.fluentPut("Count", count).fluentPut("PicNew", cover));
                }
                JSONObject r = ok(list).fluentPut("ext5", 0); // no ads, folders not limited
                for (String ext : new String[]{"ext", "ext1", "ext2", "ext3", "ext4", "ext6"}) r.put(ext, "");
                return r;
            }
            case "DDXMGetToken":
                return ok(new JSONObject().fluentPut("UpTokenID", nextId++)
                        .fluentPut("UpTokenPic", SignUtil.encode(upToken("pic")))
                        .fluentPut("UpTokenVideo", SignUtil.encode(upToken("video"))));
            case "DDAXMAddPic":
                return addFile(u, p, 0, p.get("key"), String.valueOf(p.get("key")).replace("DD.", "DD.320"), "picsize", base);
            case "DDAXMAddVideo":
                return addFile(u, p, 1, p.get("key2"), p.get("key"), "videosize", base);
            case "DDAXMAddAudio":
                return addFile(u, p, 2, p.get("key3"), null, "audiosize", base);
            case "DDXMAddNote": {
                JSONObject n = new JSONObject().fluentPut("RecID", nextId++);
                u.notes.add(0, n);
                return ok(n.fluentPut("Content", p.get("content")).fluentPut("Title", p.get("content")).fluentPut("PostTime", now()));
            }
            case "DDXMEditNote": {
                JSONObject n = find(u.notes, "RecID", num(p, "recid"));
                if (n == null) return fail("记事不存在");
                return ok(n.fluentPut("Content", p.get("content")).fluentPut("Title", p.get("content")).fluentPut("PostTime", now()));
            }
            case "XMDelNote":
                return u.notes.remove(find(u.notes, "RecID", num(p, "recid"))) ? ok(null).fluentPut("des", "删除成功") : fail("记事不存在");
            case "DDXMGetNoteList":
                return page(u.notes, page, "暂无记事");
            case "XMAddMessage": {
                JSONObject m = new JSONObject().fluentPut("RecID", nextId++).fluentPut("UserID", uid)
                        .fluentPut("Content", p.get("content")).fluentPut("PostTime", now())
                        .fluentPut("ReplyContent", "").fluentPut("ReplyColor", "")
                        .fluentPut("ClientModel", p.get("clientModel")).fluentPut("ClientBrand", p.get("clientBrand"));
                messages.add(0, m);
                return ok(m);
            }
            case "XMGetMessageList":
                return page(messages, page, "暂无留言").fluentPut("ext", admins.contains(uid) ? 1 : 0);
            case "XMDelMsgAdmin":
                if (!admins.contains(uid)) return fail("没有删除权限");
                return messages.remove(find(messages, "RecID", num(p, "recid"))) ? ok(null).fluentPut("des", "删除成功") : fail("留言不存在");
            case "XMAddUserAdvice":
                u.advice.add(0, new JSONObject().fluentPut("RecID", nextId++).fluentPut("Content", p.get("content"))
                        .fluentPut("Phone", p.get("phone")).fluentPut("PostTime", now())
                        .fluentPut("ReplyContent", "").fluentPut("ReplyColor", ""));
                return ok(u.advice.get(0)).fluentPut("des", "提交成功，感谢您的反馈");
            case "XMGetMyAdvice":
                return u.advice.isEmpty() ? fail("暂无反馈") : ok(u.advice);
            case "XMGetVersion":
                return ok(new JSONObject().fluentPut("VersionNum", latestVersion)
                        .fluentPut("Expression", new String[]{"修复已知问题", "优化上传速度"})
                        .fluentPut("DownUrl", base + "apk/beifen.apk"));
            case "XMELog":
                crashReports.add(new JSONObject().fluentPut("UserID", uid).fluentPut("PostTime", now()).fluentPut("Error", p.get("error")));
                return ok(null);
            default:
                return fail("未知接口 " + name);
        }
    }

    private JSONObject addFolder(User u, String name, int type, int isDefault) {
        JSONObject f = new JSONObject().fluentPut("FolderID", nextId++).fluentPut("FolderName", name)
                .fluentPut("PicType", type).fluentPut("IsDefault", isDefault).fluentPut("Pic", "").fluentPut("PicNew", "");
        u.folders.add(f);
        return f;
    }

    /** Records an uploaded file; files sent with folder 0 (or a gone folder) go to the default folder (audio: video's). */
    private JSONObject addFile(User u, Map<String, String> p, int type, String key, String thumb, String sizeField, String base) {
        if (key == null || !stored.containsKey(key)) return fail("文件未上传");
        JSONObject folder = find(u.folders, "FolderID", num(p, "folderid"));
        for (JSONObject f : u.folders) {
            if (folder == null && f.getIntValue("IsDefault") == 1 && f.getIntValue("PicType") == Math.min(type, 1)) folder = f;
        }
        String url = base + "f/" + key;
        String pic = thumb != null && stored.containsKey(thumb) ? base + "f/" + thumb : type == 0 ? url : "";
        JSONObject file = new JSONObject().fluentPut("FileID", nextId++).fluentPut("FolderID", folder.getIntValue("FolderID"))
                .fluentPut("Type", type).fluentPut("LocalName", p.get("key1")).fluentPut("FileNameNew", url)
                .fluentPut("PicNew", pic).fluentPut("FileSize", num(p, sizeField)).fluentPut("PostTime", now())
                .fluentPut("FileSec", type == 0 ? "" : p.get(type == 1 ? "videosec" : "audiosec"));
        u.files.add(file);
        long used = 0;
        for (JSONObject f : u.files) used += f.getLongValue("FileSize");
        long available = QUOTA_KB - used;
        return ok(new JSONObject(new HashMap<>(file)).fluentPut("FileName", url).fluentPut("Pic", pic).fluentPut("Available", available)
                .fluentPut("AvailableToken", SignUtil.sign(u.id, "" + available)));
    }

    private static JSONObject page(List<JSONObject> all, int page, String empty) {
        int from = page * PAGE_SIZE;
        if (from >= all.size()) return fail(page == 0 ? empty : "没有更多了");
        return ok(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    private static JSONObject find(List<JSONObject> list, String idField, int id) {
        for (JSONObject o : list) {
            if (o.getIntValue(idField) == id) return o;
        }
        return null;
    }

    private static JSONObject ok(Object result) {
        return new JSONObject().fluentPut("code", 1).fluentPut("des", "").fluentPut("result", result);
    }

    private static JSONObject fail(String des) {
        return new JSONObject().fluentPut("code", 0).fluentPut("des", des);
    }

    private static int num(Map<String, String> p, String name) {
        try {
            return Integer.parseInt(p.get(name));
        } catch (Exception e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---- Qiniu upload protocol: form upload (POST / multipart: token, key, file) and chunked upload
    // (POST /mkblk/<blockSize>, /bput/<ctx>/<offset>, /mkfile/<size>/key/<base64 key>... with the
    // comma-joined ctx list; header Authorization: UpToken <token>) ----

    static String upToken(String bucket) {
        String policy = Base64.getUrlEncoder().encodeToString(JSON.toJSONString(new JSONObject()
                .fluentPut("scope", bucket).fluentPut("deadline", System.currentTimeMillis() / 1000 + 7 * 24 * 3600))
                .getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + hmac(policy) + ":" + policy;
    }

    /**
     * Only the access key, the HMAC-SHA1 signature and the deadline are checked. The policy's
     * scope is never compared with anything, whereas Qiniu rejects an upload whose token scope
     * does not cover the bucket and key being written.
     */
    private static boolean validUpToken(String token) {
        String[] t = token == null ? new String[0] : token.split(":");
        if (t.length != 3 || !t[0].equals(ACCESS_KEY) || !t[1].equals(hmac(t[2]))) return false;
        JSONObject policy = JSON.parseObject(new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8));
        return policy.getLongValue("deadline") > System.currentTimeMillis() / 1000;
    }

    private static String hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void upload(HttpExchange ex, String path, byte[] body, String base) throws IOException {
        String[] seg = path.split("/");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("UpToken ") ? auth.substring(8) : null;
        Map<String, byte[]> parts = seg.length < 2 ? multipart(ex.getRequestHeaders().getFirst("Content-Type"), body) : null;
        if (parts != null && parts.containsKey("token")) token = new String(parts.get("token"), StandardCharsets.UTF_8);
        if (!"POST".equals(ex.getRequestMethod()) || (parts == null && !seg[1].matches("mkblk|bput|mkfile"))) {
            json(ex, 404, new JSONObject().fluentPut("error", "no such entry"));
            return;
        }
        if (!validUpToken(token)) {
            json(ex, 401, new JSONObject().fluentPut("error", "bad token"));
            return;
        }
        String key = null;
        byte[] data;
        if (parts != null) {
            key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : null;
            data = parts.get("file");
        } else if (!seg[1].equals("mkfile")) {
            ByteArrayOutputStream block = seg[1].equals("mkblk") ? new ByteArrayOutputStream() : blocks.remove(seg[2]);
            if (block == null || (seg[1].equals("bput") && block.size() != Integer.parseInt(seg[3]))) {
                json(ex, 701, new JSONObject().fluentPut("error", "invalid context or offset"));
                return;
            }
            block.write(body);
            String ctx = "ctx" + nextId++;
            blocks.put(ctx, block);
            CRC32 crc = new CRC32();
            crc.update(body);
            // The checksum is always an empty string in this stub, whereas Qiniu returns a
            // checksum of the block. The crc32 covers only this chunk's bytes, not the block so
            // far.
            json(ex, 200, new JSONObject().fluentPut("ctx", ctx).fluentPut("checksum", "").fluentPut("crc32", crc.getValue())
                    .fluentPut("offset", block.size()).fluentPut("host", base.substring(0, base.length() - 1)));
            return;
        } else {
            for (int i = 3; i + 1 < seg.length; i += 2) {
                if (seg[i].equals("key")) key = new String(Base64.getUrlDecoder().decode(seg[i + 1]), StandardCharsets.UTF_8);
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
                ByteArrayOutputStream block = blocks.remove(ctx);
                if (block == null) {
                    json(ex, 701, new JSONObject().fluentPut("error", "invalid context"));
                    return;
                }
                block.writeTo(all);
            }
            data = all.toByteArray();
        }
        if (data == null) {
            json(ex, 400, new JSONObject().fluentPut("error", "file is empty"));
            return;
        }
        CRC32 crc = new CRC32();
        crc.update(data);
        // The hash field here is the CRC32 of the bytes in hex, and a form upload without a key is
        // stored under that same value. Qiniu answers with its own content hash and uses that hash
        // as the default key.
        if (key == null) key = Long.toHexString(crc.getValue());
        stored.put(key, data);
        json(ex, 200, new JSONObject().fluentPut("key", key).fluentPut("hash", Long.toHexString(crc.getValue())));
    }

    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) return parts;
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so the file bytes come back unchanged.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = PART_NAME.matcher(head < 0 ? "" : part.substring(0, head));
            if (m.find()) parts.put(m.group(1), part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    // ---- responses ----

    /** Serves stored bytes; a "Range: bytes=N-" request (resumed download) gets the rest from N. */
    private static void file(HttpExchange ex, byte[] data) throws IOException {
        if (data == null) {
            json(ex, 404, new JSONObject().fluentPut("error", "file not found"));
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the start of the range is read. For "bytes=100-199" on a 1000-byte file, bytes 100
        // to 999 are sent with a 206 and "bytes 100-999/1000", whereas an HTTP server honouring
        // the range would send only bytes 100 to 199.
        int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
        from = Math.min(from, data.length);
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        if (range != null) ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        send(ex, range != null ? 206 : 200, data, from);
    }

    private static void json(HttpExchange ex, int status, JSONObject json) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().add("X-Reqid", "stub" + System.nanoTime()); // the Qiniu client counts replies with a request id as its own
        send(ex, status, JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8), 0);
    }

    private static void send(HttpExchange ex, int status, byte[] data, int from) throws IOException {
        ex.sendResponseHeaders(status, data.length == from ? -1 : data.length - from);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, from, data.length - from);
        }
    }
}
