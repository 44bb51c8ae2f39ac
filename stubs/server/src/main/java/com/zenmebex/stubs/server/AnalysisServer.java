// Stand-in for the analysis server that both SDKs upload to. The real server can't be had, so this
// keeps users, tokens, folders, media and analyses in memory and answers the calls the SDKs make,
// with the fields their models read:
// - POST api/authorize/auth checks the credentials against the users it was started with and
//   issues a new token; every other call needs an issued token in X-Forensic-Access-Token;
// - POST /api/folders (multipart: media parts and/or a "payload" JSON part with "folder:meta_data"
//   and "media:tags" keyed by the media part's name), POST /api/folders/{id}/media,
//   PATCH /api/media/{id} (tags), POST and GET /api/folders/{id}/analyses, GET /api/analyses/{id},
//   DELETE /api/folders/{id};
// - failures are JSON error_code, error_message, error_details with an HTTP error status.
// An analysis without source_media covers all the media of its folder.
// An analysis starts PROCESSING and is FINISHED at the next read. Its verdict is the part that no
// one can rebuild here, so the rule is plain: an analysis is SUCCESS when it names at least one
// media of its folder, every named media exists there and is not empty, and the media fit its
// type: "quality" wants only videos (tag "video_selfie"), "documents" only photos, "biometry" at
// least one video and one photo. Anything else is DECLINED.
package com.zenmebex.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AnalysisServer {
    private static final Gson GSON = new Gson();
    private static final Pattern FOLDER = Pattern.compile("/api/folders/([^/]+)");
    private static final Pattern FOLDER_PART = Pattern.compile("/api/folders/([^/]+)/(media|analyses)");
    private static final Pattern MEDIA = Pattern.compile("/api/media/([^/]+)");
    private static final Pattern ANALYSIS = Pattern.compile("/api/analyses/([^/]+)");

    private final Map<String, String> users;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Folder> folders = new ConcurrentHashMap<>();
    private final Map<String, Media> media = new ConcurrentHashMap<>();
    private final Map<String, Analysis> analyses = new ConcurrentHashMap<>();
    private final HttpServer server;
    private int sessions;

    /** users maps each email to its password; port 0 takes a free port. */
    public AnalysisServer(int port, Map<String, String> users) throws IOException {
        this.users = users;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public int port() { return server.getAddress().getPort(); }

    /** The URL that the SDKs' server setting takes, ending with a slash. */
    public String url() { return "http://127.0.0.1:" + port() + "/"; }

    /** Arguments: --port N, then one --user email:password for each user. */
    public static void main(String[] args) throws IOException {
        int port = 8080;
        Map<String, String> users = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--user")) {
                String[] user = args[i + 1].split(":", 2);
                users.put(user[0], user[1]);
            }
        }
        AnalysisServer server = new AnalysisServer(port, users);
        server.start();
        System.out.println("Analysis server stand-in listening on " + server.url());
    }

    private static final class Folder {
        final String id = UUID.randomUUID().toString();
        final long created = now();
        JsonElement metaData;
        final List<Media> media = new ArrayList<>();
    }

    private static final class Media {
        final String id = UUID.randomUUID().toString();
        final long created = now();
        String folderId;
        String name;
        List<String> tags = new ArrayList<>();
        byte[] data;

        boolean isVideo() { return tags.contains("video_selfie"); }
    }

    private static final class Analysis {
        final String id = UUID.randomUUID().toString();
        final long created = now();
        String folderId;
        String type;
        List<String> sourceMedia;
        boolean finished;
        String resolution;
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (method.equals("POST") && path.equals("/api/authorize/auth")) {
                answer(exchange, 200, auth(body));
                return;
            }
            String token = exchange.getRequestHeaders().getFirst("X-Forensic-Access-Token");
            if (token == null || !tokens.contains(token)) throw new Failure(401, "Invalid or missing access token");
            Matcher m;
            if (method.equals("POST") && path.equals("/api/folders")) {
                Folder folder = new Folder();
                folders.put(folder.id, folder);
                addMedia(folder, exchange, body);
                answer(exchange, 200, folderJson(folder));
            } else if ((m = FOLDER_PART.matcher(path)).matches()) {
                Folder folder = folder(m.group(1));
                if (m.group(2).equals("media") && method.equals("POST")) {
                    answer(exchange, 200, list(addMedia(folder, exchange, body), this::mediaJson));
                } else if (m.group(2).equals("analyses") && method.equals("POST")) {
                    answer(exchange, 200, list(addAnalyses(folder, body), this::analysisJson));
                } else if (m.group(2).equals("analyses") && method.equals("GET")) {
                    List<Analysis> found = new ArrayList<>();
                    for (Analysis analysis : analyses.values()) if (analysis.folderId.equals(folder.id)) found.add(read(analysis));
                    found.sort((a, b) -> Long.compare(a.created, b.created));
                    answer(exchange, 200, list(found, this::analysisJson));
                } else throw new Failure(405, "Method not allowed");
            } else if ((m = FOLDER.matcher(path)).matches() && method.equals("DELETE")) {
                Folder folder = folder(m.group(1));
                folders.remove(folder.id);
                for (Media item : folder.media) media.remove(item.id);
                analyses.values().removeIf(analysis -> analysis.folderId.equals(folder.id));
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            } else if ((m = MEDIA.matcher(path)).matches() && method.equals("PATCH")) {
                Media item = media.get(m.group(1));
                if (item == null) throw new Failure(404, "Media not found");
                JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                item.tags = strings(request.get("tags"));
                answer(exchange, 200, mediaJson(item));
            } else if ((m = ANALYSIS.matcher(path)).matches() && method.equals("GET")) {
                Analysis analysis = analyses.get(m.group(1));
                if (analysis == null) throw new Failure(404, "Analysis not found");
                answer(exchange, 200, analysisJson(read(analysis)));
            } else {
                throw new Failure(404, "Not found");
            }
        } catch (Failure failure) {
            error(exchange, failure.status, failure.getMessage());
        } catch (RuntimeException e) {
            error(exchange, 400, "Bad request: " + e.getMessage());
        }
    }

    private JsonObject auth(byte[] body) throws Failure {
        JsonObject credentials = JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("credentials");
        String email = credentials.get("email").getAsString();
        String password = credentials.get("password").getAsString();
        if (!password.equals(users.get(email))) throw new Failure(401, "Invalid email or password");
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        String userId = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
        JsonObject user = new JsonObject();
        user.addProperty("user_id", userId);
        user.addProperty("user_type", "CLIENT");
        user.addProperty("email", email);
        user.addProperty("is_admin", false);
        user.addProperty("is_service", false);
        JsonObject answer = new JsonObject();
        synchronized (this) {
            answer.addProperty("session_id", ++sessions);
        }
        answer.addProperty("user_id", userId);
        answer.addProperty("access_token", token);
        answer.addProperty("expire_token", UUID.randomUUID().toString());
        answer.addProperty("expire_date", now() + 24 * 3600);
        answer.add("user", user);
        return answer;
    }

    private Folder folder(String id) throws Failure {
        Folder folder = folders.get(id);
        if (folder == null) throw new Failure(404, "Folder not found");
        return folder;
    }

    /** Stores the request's media parts, tagged as its payload part says. */
    private List<Media> addMedia(Folder folder, HttpExchange exchange, byte[] body) {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, Multipart.Part> parts = Multipart.parse(contentType, body);
        JsonObject payload = new JsonObject();
        Multipart.Part payloadPart = parts.remove("payload");
        if (payloadPart != null) payload = JsonParser.parseString(new String(payloadPart.data, StandardCharsets.UTF_8)).getAsJsonObject();
        if (payload.has("folder:meta_data")) folder.metaData = payload.get("folder:meta_data");
        JsonObject tags = payload.has("media:tags") ? payload.getAsJsonObject("media:tags") : new JsonObject();
        List<Media> added = new ArrayList<>();
        for (Map.Entry<String, Multipart.Part> entry : parts.entrySet()) {
            Media item = new Media();
            item.folderId = folder.id;
            item.name = entry.getValue().fileName != null ? entry.getValue().fileName : entry.getKey();
            item.data = entry.getValue().data;
            if (tags.has(entry.getKey())) item.tags = strings(tags.get(entry.getKey()));
            media.put(item.id, item);
            synchronized (folder) {
                folder.media.add(item);
            }
            added.add(item);
        }
        return added;
    }

    private List<Analysis> addAnalyses(Folder folder, byte[] body) {
        JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        List<Analysis> added = new ArrayList<>();
        for (JsonElement element : request.getAsJsonArray("analyses")) {
            JsonObject item = element.getAsJsonObject();
            Analysis analysis = new Analysis();
            analysis.folderId = folder.id;
            analysis.type = item.get("type").getAsString();
            JsonElement source = item.get("source_media");
            if (source == null || source.isJsonNull()) {
                analysis.sourceMedia = new ArrayList<>();
                synchronized (folder) {
                    for (Media stored : folder.media) analysis.sourceMedia.add(stored.id);
                }
            } else {
                analysis.sourceMedia = strings(source);
            }
            analyses.put(analysis.id, analysis);
            added.add(analysis);
        }
        return added;
    }

    /** Any read after the answer that created the analysis finishes it. */
    private Analysis read(Analysis analysis) {
        synchronized (analysis) {
            if (!analysis.finished) {
                analysis.finished = true;
                analysis.resolution = verdict(analysis) ? "SUCCESS" : "DECLINED";
            }
        }
        return analysis;
    }

    private boolean verdict(Analysis analysis) {
        if (analysis.sourceMedia.isEmpty()) return false;
        int videos = 0;
        int photos = 0;
        for (String id : analysis.sourceMedia) {
            Media item = media.get(id);
            if (item == null || !item.folderId.equals(analysis.folderId) || item.data.length == 0) return false;
            if (item.isVideo()) videos++;
            else photos++;
        }
        switch (analysis.type.toLowerCase(java.util.Locale.ROOT)) {
            case "quality": return photos == 0;
            case "documents": return videos == 0;
            case "biometry": return videos > 0 && photos > 0;
            default: return false;
        }
    }

    private JsonObject folderJson(Folder folder) {
        JsonObject json = new JsonObject();
        json.addProperty("folder_id", folder.id);
        json.addProperty("time_created", folder.created);
        json.addProperty("time_updated", folder.created);
        if (folder.metaData != null) json.add("meta_data", folder.metaData);
        json.addProperty("is_archive", false);
        json.add("media", list(folder.media, this::mediaJson));
        return json;
    }

    private JsonObject mediaJson(Media item) {
        JsonObject original = new JsonObject();
        original.addProperty("md5", md5(item.data));
        original.addProperty("size", item.data.length);
        original.addProperty("mime-type", item.isVideo() ? "video/mp4" : "image/jpeg");
        JsonObject info = new JsonObject();
        info.add("original", original);
        JsonObject json = new JsonObject();
        json.addProperty("media_id", item.id);
        json.addProperty("time_created", item.created);
        json.addProperty("time_updated", item.created);
        json.addProperty("media_type", item.isVideo() ? "VIDEO_FOLDER" : "IMAGE_FOLDER");
        json.addProperty("original_name", item.name);
        json.add("tags", GSON.toJsonTree(item.tags));
        json.add("info", info);
        return json;
    }

    private JsonObject analysisJson(Analysis analysis) {
        JsonObject json = new JsonObject();
        json.addProperty("analyse_id", analysis.id);
        json.addProperty("folder_id", analysis.folderId);
        json.addProperty("type", analysis.type.toUpperCase(java.util.Locale.ROOT));
        json.addProperty("time_created", analysis.created);
        json.addProperty("state", analysis.finished ? "FINISHED" : "PROCESSING");
        json.addProperty("resolution_status", analysis.finished ? analysis.resolution : "PROCESSING");
        if (analysis.finished) json.addProperty("resolution", analysis.resolution);
        List<JsonObject> source = new ArrayList<>();
        for (String id : analysis.sourceMedia) {
            Media item = media.get(id);
            if (item != null) source.add(mediaJson(item));
        }
        json.add("source_media", GSON.toJsonTree(source));
        return json;
    }

    private static List<String> strings(JsonElement element) {
        List<String> out = new ArrayList<>();
        if (element != null && element.isJsonArray()) for (JsonElement item : element.getAsJsonArray()) out.add(item.getAsString());
        return out;
    }

    private static <T> JsonElement list(List<T> items, java.util.function.Function<T, JsonObject> toJson) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (items) {
            for (T item : items) out.add(toJson.apply(item));
        }
        return GSON.toJsonTree(out);
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, JsonElement json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("error_code", status);
        json.put("error_message", message);
        json.put("error_details", exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        answer(exchange, status, GSON.toJsonTree(json));
    }
}
