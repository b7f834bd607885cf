/*
 * STAND-IN: the servers the SDK talks to (file, patch and OBB delivery with HTTP Range, the update
 * API, the report URLs, the IM HTTP API, the account server), in one local HTTP server on 127.0.0.1. Not part of the SDK: the example
 * and tests start it. It answers from the files and state it is given, never with fixed replies.
 */
package com.ixriza.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer server;
    private final Map<String, File> files = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int chunkSize = 16 * 1024;
    private volatile long chunkDelayMs;
    private volatile long cutAfter = -1;
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private volatile String miniVersion;
    private volatile String tipsVersion;
    private volatile String content;
    private volatile String patchName;
    private final Set<String> imApps = ConcurrentHashMap.newKeySet();
    private final Map<String, String> imUsers = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Integer>> imSettings = new ConcurrentHashMap<>();
    private final Map<String, String> imLanguages = new ConcurrentHashMap<>();
    private volatile int imVipFlags;
    private final Map<String, Boolean> imSwitches = new ConcurrentHashMap<>();
    private final Map<String, String> imChannels = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String> imUserChannels = new ConcurrentHashMap<>();
    private final Map<String, List<String>> imBlocked = new ConcurrentHashMap<>();
    private final List<String> imReports = new CopyOnWriteArrayList<>();
    private final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    private static final String[] SETTING_NAMES = {"transaction", "voice", "push", "vipLevel", "avatarTheme", "chatTheme"};

    public StandInServer() throws IOException {
        this(0);
    }

    /** Listens on 127.0.0.1 at that port (0: any free port). */
    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/files/", this::serveFile);
        server.createContext("/update", this::serveUpdate);
        server.createContext("/report/", this::serveReport);
        server.createContext("/app/", this::serveIm);
        server.createContext("/account/userInfo", this::serveAccount);
        server.start();
    }

    /** The versions the update API gives: the lowest playable one and the recommended one. */
    public void setVersions(String miniVersion, String tipsVersion, String content) {
        this.miniVersion = miniVersion;
        this.tipsVersion = tipsVersion;
        this.content = content;
    }

    /** The served file (see serveFile) that the update API offers as patch; null offers none. */
    public void setPatch(String name) {
        this.patchName = name;
    }

    /** An app the IM server knows; auth for any other app id fails. */
    public void addImApp(String appId) {
        imApps.add(appId);
    }

    /** The IM config's vip flags: 1 chat box, 2 avatar frame, 4 level. */
    public void setImVipFlags(int flags) {
        imVipFlags = flags;
    }

    /** Turns a config switch on or off: "langChannel", "blacklist". */
    public void setImSwitch(String name, boolean on) {
        imSwitches.put(name, on);
    }

    /** A language channel users can join; a user starts in the first one. */
    public void addImChannel(String gid, String name) {
        imChannels.put(gid, name);
    }

    /** The channel the IM user is in. */
    public String imChannel(String userId) {
        synchronized (imChannels) {
            return imUserChannels.computeIfAbsent(userId,
                    id -> imChannels.isEmpty() ? "" : imChannels.keySet().iterator().next());
        }
    }

    /** The IM user blocks another user (by display name). */
    public void blockImUser(String userId, String blockedName) {
        imBlocked.computeIfAbsent(userId, id -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(blockedName);
    }

    /** The IM user's settings as the server holds them (transaction, voice, push, vipLevel, ...). */
    public Map<String, Integer> imSettings(String userId) {
        return imSettings.computeIfAbsent(userId, id -> {
            Map<String, Integer> settings = new ConcurrentHashMap<>();
            settings.put("transaction", 0);
            settings.put("voice", 0);
            settings.put("push", 1);
            settings.put("vipLevel", 1);
            settings.put("avatarTheme", 1);
            settings.put("chatTheme", 1);
            return settings;
        });
    }

    /** The language the IM user last set, or null. */
    public String imLanguage(String userId) {
        return imLanguages.get(userId);
    }

    /** An account of the account server; email null when none is bound. */
    public void setAccount(String userId, String email, boolean verified, boolean otherThirdPartyBound) {
        JsonObject account = new JsonObject();
        account.addProperty("userId", userId);
        account.addProperty("name", email);
        account.addProperty("emailBound", email != null);
        account.addProperty("emailVerified", email != null && verified);
        account.addProperty("otherThirdPartyBound", otherThirdPartyBound);
        accounts.put(userId, account);
    }

    /** Every report URL call, as "event uid". */
    public List<String> reports() {
        return reports;
    }

    /** Every IM message report, as "reporter reported sender: message uid in target". */
    public List<String> imReports() {
        return imReports;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves the file under /files/name and returns its URL. */
    public String serveFile(String name, File file) {
        files.put(name, file);
        return url("/files/" + name);
    }

    /** Writes bodies in chunks of chunkSize bytes with a pause after each (a slow line). */
    public void setPace(int chunkSize, long chunkDelayMs) {
        this.chunkSize = chunkSize;
        this.chunkDelayMs = chunkDelayMs;
    }

    /** Drops each connection after that many body bytes (a broken line); -1 sends whole bodies. */
    public void setCutAfter(long bytes) {
        this.cutAfter = bytes;
    }

    /** Every request seen, as "METHOD path [Range]". */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void serveUpdate(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        requests.add(exchange.getRequestMethod() + " /update?" + query);
        JsonObject answer = new JsonObject();
        answer.addProperty("v", queryValue(query, "v"));
        answer.addProperty("miniV", miniVersion);
        answer.addProperty("tipsV", tipsVersion);
        answer.addProperty("content", content);
        File patch = patchName == null ? null : files.get(patchName);
        if (patch != null) {
            JsonObject data = new JsonObject();
            data.addProperty("url", url("/files/" + patchName));
            data.addProperty("size", patch.length());
            data.addProperty("md5", md5(patch));
            answer.add("data", data);
        }
        sendJson(exchange, answer);
    }

    private static void sendJson(HttpExchange exchange, JsonObject answer) throws IOException {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveReport(HttpExchange exchange) throws IOException {
        String event = exchange.getRequestURI().getPath().substring("/report/".length());
        reports.add(event + " " + queryValue(exchange.getRequestURI().getQuery(), "uid"));
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    private void serveIm(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject body;
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            body = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            body = new JsonObject();
        }
        requests.add(exchange.getRequestMethod() + " " + path);
        String appId = text(body, "appId");
        String userId = imApps.contains(appId) && text(body, "gameUid") != null
                ? imUsers.computeIfAbsent(appId + "/" + text(body, "gameUid"), key -> "im-" + (imUsers.size() + 1)) : null;
        JsonObject answer = new JsonObject();
        JsonObject data = new JsonObject();
        if (userId == null) {
            answer.addProperty("code", 40001);
            answer.addProperty("msg", "unknown app " + appId + " or player");
        } else if (path.equals("/app/sys/auth")) {
            if (text(body, "sessionId") == null) {
                answer.addProperty("code", 40002);
                answer.addProperty("msg", "no account session");
            } else {
                data.addProperty("userId", userId);
                data.addProperty("token", java.util.UUID.randomUUID().toString());
            }
        } else if (path.equals("/app/sys/getConfig")) {
            JsonObject userSetting = new JsonObject();
            imSettings(userId).forEach(userSetting::addProperty);
            data.add("userSetting", userSetting);
            data.addProperty("vip", imVipFlags);
            imSwitches.forEach((name, on) -> data.addProperty(name, on ? 1 : 0));
        } else if (path.equals("/app/user/setting")) {
            int type = body.get("type").getAsInt();
            if (type < 1 || type > SETTING_NAMES.length) {
                answer.addProperty("code", 40003);
                answer.addProperty("msg", "no setting of type " + type);
            } else {
                imSettings(userId).put(SETTING_NAMES[type - 1], body.get("value").getAsInt());
            }
        } else if (path.equals("/app/channel/get")) {
            String gid = imChannel(userId);
            data.addProperty("gid", gid);
            data.addProperty("name", imChannels.get(gid));
            data.addProperty("total", imUserChannels.values().stream().filter(gid::equals).count());
        } else if (path.equals("/app/channel/list")) {
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            synchronized (imChannels) {
                imChannels.forEach((gid, name) -> {
                    JsonObject channel = new JsonObject();
                    channel.addProperty("gid", gid);
                    channel.addProperty("name", name);
                    list.add(channel);
                });
            }
            data.add("list", list);
        } else if (path.equals("/app/channel/change")) {
            String gid = text(body, "gid");
            if (!imChannels.containsKey(gid)) {
                answer.addProperty("code", 40004);
                answer.addProperty("msg", "no channel " + gid);
            } else {
                imUserChannels.put(userId, gid);
            }
        } else if (path.equals("/app/user/blacklist")) {
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            imBlocked.getOrDefault(userId, Collections.emptyList()).forEach(list::add);
            data.add("list", list);
        } else if (path.equals("/app/user/report")) {
            imReports.add(userId + " reported " + text(body, "reportedUserId") + ": message "
                    + text(body, "messageUid") + " in " + text(body, "target"));
        } else if (path.equals("/app/msg/translate")) {
            // no translation service: the text comes back marked with the language asked for
            data.addProperty("text", "[" + text(body, "lang") + "] " + text(body, "text"));
        } else if (path.equals("/app/sys/getTime")) {
            data.addProperty("time", System.currentTimeMillis());
        } else if (path.equals("/app/user/changeLanguage")) {
            imLanguages.put(userId, text(body, "lang"));
        } else {
            answer.addProperty("code", 404);
            answer.addProperty("msg", "no such API " + path);
        }
        if (!answer.has("code")) {
            answer.addProperty("code", 200);
            answer.addProperty("msg", "ok");
            answer.add("data", data);
        }
        sendJson(exchange, answer);
    }

    private void serveAccount(HttpExchange exchange) throws IOException {
        JsonObject body;
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            body = JsonParser.parseReader(reader).getAsJsonObject();
        }
        requests.add(exchange.getRequestMethod() + " /account/userInfo");
        JsonObject account = accounts.get(text(body, "userId"));
        JsonObject answer = new JsonObject();
        answer.addProperty("code", account == null ? 40400 : 200);
        answer.add("data", account);
        sendJson(exchange, answer);
    }

    private static String text(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() && !body.get(name).getAsString().isEmpty()
                ? body.get(name).getAsString() : null;
    }

    private static String queryValue(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path + (range == null ? "" : " " + range));
        File file = files.get(path.substring("/files/".length()));
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        // Only a single range of the form bytes=start-end or bytes=start- is honoured; a suffix
        // range such as bytes=-100 or a list of ranges does not match, so the whole file goes out
        // with 200, which HTTP permits because a server may ignore Range.
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        boolean partial = matcher != null && matcher.matches();
        if (partial) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(matcher.group(2)));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = end - start + 1;
        exchange.sendResponseHeaders(partial ? 206 : 200, count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[chunkSize];
            long sent = 0;
            while (sent < count) {
                if (cutAfter >= 0 && sent >= cutAfter) {
                    // closing short of Content-Length drops the connection mid-body
                    break;
                }
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count - sent));
                out.write(buffer, 0, n);
                out.flush();
                sent += n;
                if (chunkDelayMs > 0) {
                    try {
                        Thread.sleep(chunkDelayMs);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        } catch (IOException ignored) {
            // the client went away, or the body was cut on purpose
        } finally {
            exchange.close();
        }
    }
}
