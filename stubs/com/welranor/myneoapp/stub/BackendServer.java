/*
 * STAND-IN for the app's backend servers (BuildConfig.BASE_URL_API / BASE_URL_API_CN and BASE_URL_CMS), which cannot be
 * reached from here. Not part of the app: a small HTTP server that does the work the app's calls need over its own data
 * file (stubs/backend/backend-data.json) and serves the placeholder files it names (stubs/backend/files). Changes stay
 * in memory. Point the app at it with -Dmyneo.backend=http://127.0.0.1:PORT (read by util.GlobalVar).
 * Start by hand: java -cp <gson jar>:<classes> com.welranor.myneoapp.stub.BackendServer [port] [data folder]
 */
package com.welranor.myneoapp.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BackendServer {
    private static final String API = "/api/v1/", CMS = "/index.php/api/";
    private final HttpServer http;
    private final File dir;
    private final JsonObject data;
    private final Map<String, String> tokens = new HashMap<>();     // access token -> username
    private final Map<String, byte[]> uploads = new HashMap<>();    // "files/avatars/..." -> image bytes
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /** Answer: HTTP status and JSON body. */
    private static final class Answer {
        final int code; final JsonObject body;
        Answer(int code, JsonObject body) { this.code = code; this.body = body; }
    }

    public BackendServer(int port) throws IOException { this(port, new File("stubs/backend")); }

    public BackendServer(int port, File dir) throws IOException {
        this.dir = dir;
        try (Reader r = Files.newBufferedReader(new File(dir, "backend-data.json").toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public void start() { http.start(); }
    public void stop() { http.stop(0); }
    public int getPort() { return http.getAddress().getPort(); }

    /** The live data (accounts with their device_tokens and attendance, password_resets): tests read or adjust it. */
    public synchronized JsonObject data() { return data; }

    public static void main(String[] args) throws IOException {
        BackendServer s = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/backend"));
        s.start();
        System.out.println("Backend stand-in on http://127.0.0.1:" + s.getPort() + "  (-Dmyneo.backend=http://127.0.0.1:" + s.getPort() + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/") && ex.getRequestMethod().equals("GET")) { serveFile(ex, path.substring(1)); return; }
            if (path.matches("/videos/walkthrough-[A-Za-z]+\\.mp4") && ex.getRequestMethod().equals("GET")) { serveFile(ex, "files/intro-video.mp4"); return; }
            byte[] body = readAll(ex.getRequestBody());
            Answer a;
            synchronized (this) { a = route(ex, path, body); }
            String host = ex.getRequestHeaders().getFirst("Host");
            send(ex, a.code, "application/json; charset=utf-8",
                    gson.toJson(absolute(a.body, "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/")).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "application/json; charset=utf-8", gson.toJson(msg("Server error: " + e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Answer route(HttpExchange ex, String path, byte[] body) {
        String m = ex.getRequestMethod();
        String p = path.startsWith(API) ? "api:" + path.substring(API.length()) : path.startsWith(CMS) ? "cms:" + path.substring(CMS.length()) : path;
        String key = m + " " + p;
        switch (key) {
            case "POST api:auth/login": return login(json(body));
            case "POST api:auth/sso": return sso(json(body));
            case "POST api:auth/password/reset": return resetPassword(json(body));
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (user == null) return new Answer(401, msg("Unauthenticated."));
        JsonObject acc = account(user);
        switch (key) {
            case "GET api:profile": return ok(profile(acc));
            case "POST api:profile": return editProfile(acc, json(body));
            case "POST api:profile/avatar": return avatar(acc, body, ex.getRequestHeaders().getFirst("Content-Type"), true);
            case "GET api:profile/requirements": return ok(acc.getAsJsonArray("required_steps"));
            case "POST api:profile/requirements/password": return setPassword(acc, json(body), false);
            case "POST api:profile/requirements/avatar": return avatar(acc, body, ex.getRequestHeaders().getFirst("Content-Type"), false);
            case "POST api:profile/password": return setPassword(acc, json(body), true);
            case "GET api:progress/study": return ok(studyProgress(acc));
            case "GET api:progress/weekly": { JsonArray a = new JsonArray(); a.add(acc.get("weekly")); return ok(a); }
            case "GET api:certificates": return ok(acc.get("certificates"));
            case "GET api:countries": return ok(data.get("countries"));
            case "GET api:app/version": return new Answer(200, data.getAsJsonObject("app_version"));
            case "POST api:device-token": return deviceToken(acc, json(body));
            case "POST api:attendance": return attendance(acc, json(body));
            case "GET cms:banners": return ok(banners());
            case "GET cms:media": return ok(media(query(ex, "languages")));
            case "GET cms:media/languages": return ok(data.get("media_languages"));
            case "GET cms:events": return ok(events());
            case "GET cms:apps": return ok(data.get("apps"));
            default: return new Answer(404, msg("Not found: " + m + " " + path));
        }
    }

    // ---- accounts and passwords

    private Answer login(JsonObject b) {
        JsonObject acc = account(str(b, "username"));
        if (acc == null || !str(acc, "password").equals(str(b, "password")))
            return new Answer(401, msg("These credentials do not match our records."));
        if (b.has("country") && !str(acc, "server").equalsIgnoreCase(str(b, "country")))
            return new Answer(401, msg("This account is not registered on the " + str(b, "country") + " server."));
        return issueToken(acc);
    }

    /** A verified SSO token is that account's access token: the app keeps the link's token as its session token. */
    private Answer sso(JsonObject b) {
        String ssoToken = str(b, "sso_token"), owner = str(data.getAsJsonObject("sso_tokens"), ssoToken);
        if (owner.isEmpty() || !owner.equalsIgnoreCase(str(b, "email"))) return new Answer(401, msg("The link is invalid or has expired."));
        return issueToken(account(owner), ssoToken);
    }

    private Answer issueToken(JsonObject acc) {
        return issueToken(acc, UUID.randomUUID().toString().replace("-", ""));
    }

    private Answer issueToken(JsonObject acc, String token) {
        tokens.put(token, str(acc, "username"));
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.addProperty("token_type", "Bearer");
        return new Answer(200, o);
    }

    private Answer resetPassword(JsonObject b) {
        String email = str(b, "email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return new Answer(422, msg("The email must be a valid email address."));
        if (account(email) == null) return new Answer(404, msg("We can't find a user with that e-mail address."));
        record(data, "password_resets", "email", email, "at", now("yyyy-MM-dd HH:mm:ss"));
        return new Answer(200, msg("We have e-mailed your password reset link to " + email + "."));
    }

    /** Required (by the profile step) or normal change; the normal one checks the old password. */
    private Answer setPassword(JsonObject acc, JsonObject b, boolean checkOld) {
        String nw = str(b, "new_password");
        String error = checkOld && !str(b, "old_password").equals(str(acc, "password")) ? "The old password is incorrect."
                : nw.length() < 8 ? "The new password must be at least 8 characters."
                : !nw.equals(str(b, "confirm_password")) ? "The password confirmation does not match."
                : nw.equals(str(acc, "password")) ? "The new password must differ from the current one." : null;
        JsonObject o = msg(error != null ? error : "Your password has been changed.");
        o.addProperty("status", error != null ? "failed" : "success");
        if (error != null) { o.addProperty("errors", error); return new Answer(422, o); }
        acc.addProperty("password", nw);
        stepDone(acc, "password");
        return new Answer(200, o);
    }

    private void stepDone(JsonObject acc, String step) {
        JsonArray steps = acc.getAsJsonArray("required_steps");
        for (int i = steps.size() - 1; i >= 0; i--)
            if (str(steps.get(i).getAsJsonObject(), "step_name").equals(step)) steps.remove(i);
    }

    // ---- profile and avatar

    private JsonObject profile(JsonObject acc) {
        JsonObject p = acc.getAsJsonObject("profile").deepCopy();
        p.addProperty("email", str(acc, "username"));
        if (str(p, "avatar").isEmpty()) p.addProperty("avatar", str(data, "default_avatar"));
        p.addProperty("duration_and_graduation_date", str(p, "duration") + " / " + str(p, "graduation_date"));
        return p;
    }

    private Answer editProfile(JsonObject acc, JsonObject b) {
        JsonObject p = acc.getAsJsonObject("profile");
        String error = null;
        if (b.has("name") && !p.get("editables_name").getAsBoolean()) error = "The name can not be changed.";
        else if (b.has("name") && str(b, "name").trim().isEmpty()) error = "The name field is required.";
        else if (!str(b, "dob").isEmpty() && !isPastDate(str(b, "dob"))) error = "The dob is not a valid date.";
        else if (!str(b, "gender").matches("|Male|Female")) error = "The selected gender is invalid.";
        else if (!str(b, "phone").matches("[0-9]*")) error = "The phone must be a number.";
        else if (!str(b, "dial_code").isEmpty() && !hasDialCode(str(b, "dial_code"))) error = "The selected dial code is invalid.";
        if (error != null) return new Answer(422, msg(error));
        for (String k : new String[]{"name", "dob", "gender", "country", "city", "phone", "dial_code"})
            if (b.has(k)) p.addProperty(k, str(b, k).trim());
        JsonObject o = ok(profile(acc)).body;
        o.addProperty("message", "Profile updated.");
        return new Answer(200, o);
    }

    private boolean isPastDate(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            f.setLenient(false);
            return f.parse(s).before(new Date());
        } catch (java.text.ParseException e) { return false; }
    }

    private boolean hasDialCode(String code) {
        for (JsonElement c : data.getAsJsonArray("countries")) if (str(c.getAsJsonObject(), "dial_code").equals(code)) return true;
        return false;
    }

    /** Stores an uploaded avatar; an upload fixes the picture (editables_avatars goes false) and ends the avatar step. */
    private Answer avatar(JsonObject acc, byte[] img, String type, boolean byUser) {
        JsonObject p = acc.getAsJsonObject("profile");
        if (byUser && !p.get("editables_avatars").getAsBoolean()) return new Answer(403, msg("The profile picture can no longer be changed."));
        boolean png = img.length > 8 && (img[0] & 0xff) == 0x89 && img[1] == 'P' && img[2] == 'N' && img[3] == 'G';
        boolean jpg = img.length > 3 && (img[0] & 0xff) == 0xFF && (img[1] & 0xff) == 0xD8;
        if (!png && !jpg) return new Answer(422, msg("The avatar must be an image (png or jpeg)."));
        String name = "files/avatars/" + str(acc, "username").replaceAll("[^A-Za-z0-9]", "_") + "-" + (uploads.size() + 1) + (png ? ".png" : ".jpg");
        uploads.put(name, img);
        p.addProperty("avatar", name);
        p.addProperty("editables_avatars", false);
        stepDone(acc, "avatar");
        JsonObject o = msg("Your profile picture has been updated.");
        o.addProperty("status", "success");
        JsonObject d = new JsonObject();
        d.addProperty("avatar", name);
        o.add("data", d);
        return new Answer(200, o);
    }

    // ---- progress

    private JsonObject studyProgress(JsonObject acc) {
        JsonObject d = acc.getAsJsonObject("progress").deepCopy();
        JsonObject study = d.getAsJsonObject("study"), live = d.getAsJsonObject("live");
        int until = study.get("points_until_today").getAsInt() + live.get("points_until_today").getAsInt();
        int pass = study.get("points_to_pass").getAsInt() + live.get("points_to_pass").getAsInt();
        d.addProperty("username", str(acc.getAsJsonObject("profile"), "name"));
        d.addProperty("total_points_until_today", until);
        d.addProperty("total_points_to_pass", pass);
        d.addProperty("percentage_points", String.valueOf(pass == 0 ? 0 : Math.min(100, until * 100 / pass)));
        JsonObject access = new JsonObject();
        access.addProperty("mna", acc.get("access").getAsBoolean());
        d.add("access", access);
        return d;
    }

    // ---- devices and attendance

    private Answer deviceToken(JsonObject acc, JsonObject b) {
        String token = str(b, "device_token"), type = str(b, "type");
        if (token.isEmpty()) return new Answer(422, msg("The device token field is required."));
        JsonArray list = acc.has("device_tokens") ? acc.getAsJsonArray("device_tokens") : new JsonArray();
        acc.add("device_tokens", list);
        int at = -1;
        for (int i = 0; i < list.size(); i++) if (str(list.get(i).getAsJsonObject(), "device_token").equals(token)) at = i;
        if (type.equals("create")) { if (at < 0) record(acc, "device_tokens", "device_token", token, "server", str(b, "server")); }
        else if (type.equals("delete")) { if (at < 0) return new Answer(404, msg("Device token not found.")); list.remove(at); }
        else return new Answer(422, msg("The type must be create or delete."));
        JsonObject o = msg("Device token " + (type.equals("create") ? "saved." : "deleted."));
        o.addProperty("type", type);
        return new Answer(200, o);
    }

    private Answer attendance(JsonObject acc, JsonObject b) {
        String session = str(b, "session_id");
        if (session.isEmpty() || !str(b, "session_type").matches("opentok|agora") || !str(b, "time").matches("\\d\\d:\\d\\d:\\d\\d"))
            return new Answer(422, msg("Session id, session type (opentok or agora) and time (HH:mm:ss) are required."));
        boolean again = false;
        if (acc.has("attendance"))
            for (JsonElement e : acc.getAsJsonArray("attendance")) again |= str(e.getAsJsonObject(), "session_id").equals(session);
        record(acc, "attendance", "session_id", session, "session_type", str(b, "session_type"), "time", str(b, "time"));
        JsonObject o = msg("Attendance recorded.");
        o.addProperty("type", again ? "rejoin" : "join");
        return new Answer(200, o);
    }

    // ---- content lists

    private JsonArray banners() {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("banners")) if (e.getAsJsonObject().get("active").getAsBoolean()) out.add(e);
        return out;
    }

    /** Media of the asked language codes, grouped as category -> data_category (one per language) -> media_files. */
    private JsonArray media(String languages) {
        java.util.List<String> codes = java.util.Arrays.asList(languages.split(","));
        Map<String, JsonObject> byCategory = new java.util.LinkedHashMap<>();
        for (JsonElement e : data.getAsJsonArray("media")) {
            JsonObject m = e.getAsJsonObject();
            String lang = str(m, "language_code");
            if (!codes.contains(lang)) continue;
            JsonObject cat = byCategory.computeIfAbsent(str(m, "category_code"), c -> {
                JsonObject o = new JsonObject(); o.addProperty("category_code", c); o.add("data_category", new JsonArray()); return o; });
            JsonObject group = null;
            for (JsonElement g : cat.getAsJsonArray("data_category")) if (str(g.getAsJsonObject(), "language_code").equals(lang)) group = g.getAsJsonObject();
            if (group == null) {
                group = new JsonObject();
                group.addProperty("language_code", lang);
                group.addProperty("language", languageName(lang));
                group.add("media_files", new JsonArray());
                cat.getAsJsonArray("data_category").add(group);
            }
            group.getAsJsonArray("media_files").add(m);
        }
        JsonArray out = new JsonArray();
        byCategory.values().forEach(out::add);
        return out;
    }

    private String languageName(String code) {
        for (JsonElement e : data.getAsJsonArray("media_languages")) if (str(e.getAsJsonObject(), "code").equals(code)) return str(e.getAsJsonObject(), "name");
        return code;
    }

    /** Events split by their end against the current time. */
    private JsonObject events() {
        String now = now("yyyy-MM-dd HH:mm:ss");
        JsonObject o = new JsonObject();
        o.add("upcoming", new JsonArray());
        o.add("recent", new JsonArray());
        for (JsonElement e : data.getAsJsonArray("events"))
            o.getAsJsonArray(str(e.getAsJsonObject(), "end_date").compareTo(now) >= 0 ? "upcoming" : "recent").add(e);
        return o;
    }

    // ---- helpers

    private JsonObject account(String username) {
        for (JsonElement e : data.getAsJsonArray("accounts"))
            if (str(e.getAsJsonObject(), "username").equalsIgnoreCase(username.trim())) return e.getAsJsonObject();
        return null;
    }

    private void record(JsonObject into, String list, String... kv) {
        if (!into.has(list)) into.add(list, new JsonArray());
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        into.getAsJsonArray(list).add(o);
    }

    private static Answer ok(JsonElement d) { JsonObject o = new JsonObject(); o.add("data", d.deepCopy()); return new Answer(200, o); }

    private static JsonObject msg(String message) { JsonObject o = new JsonObject(); o.addProperty("message", message); return o; }

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject json(byte[] body) {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) { return new JsonObject(); }
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&"))
            if (kv.startsWith(name + "=")) {
                try { return URLDecoder.decode(kv.substring(name.length() + 1), "UTF-8"); }
                catch (java.io.UnsupportedEncodingException e) { throw new IllegalStateException(e); }
            }
        return "";
    }

    private static String now(String pattern) { return new SimpleDateFormat(pattern).format(new Date()); }

    /** A copy in which every "files/..." value is made an absolute URL on this server. */
    private static JsonElement absolute(JsonElement e, String base) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("files/")) return new JsonPrimitive(base + e.getAsString());
        if (e.isJsonArray()) { JsonArray a = new JsonArray(); for (JsonElement x : e.getAsJsonArray()) a.add(absolute(x, base)); return a; }
        if (e.isJsonObject()) { JsonObject o = new JsonObject(); for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) o.add(x.getKey(), absolute(x.getValue(), base)); return o; }
        return e;
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] bytes;
        synchronized (this) { bytes = uploads.get(name); }
        File f = new File(dir, name);
        if (bytes == null && !name.contains("..") && f.isFile()) bytes = Files.readAllBytes(f.toPath());
        if (bytes == null) { send(ex, 404, "application/json", gson.toJson(msg("File not found.")).getBytes(StandardCharsets.UTF_8)); return; }
        send(ex, 200, name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream", bytes);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
