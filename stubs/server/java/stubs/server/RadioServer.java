/*
 * Stand-in for the app's server: a small local replacement, on localhost only, of the server the
 * app talks to (which cannot be reached here). Every answer is computed from the request, the data
 * files of stubs/server/data and this server's state (its own test key set, failure reports, auth
 * sessions); tokens and encrypted payloads are checked with the test key set.
 *
 * Listeners (all on 127.0.0.1):
 *   HTTPS radioserver.port (8443)      the app's radioserviceServer, https://localhost:8443/
 *   HTTP  radioserver.httpPort (8080)  the live MP3 streams the catalogue points at
 * Every path is served on every listener.
 *
 * Settings (system properties, defaults relative to the working directory):
 *   radioserver.data      stubs/server/data          channels.json, schedules.json, messages.json, versions.json
 *   radioserver.keystore  target/server.p12          PKCS12 with the localhost certificate (build/prepare.sh)
 *   radioserver.storepass changeit
 *   radioserver.keyset    target/server-keyset.properties   the server's own key set (made when missing)
 *   datas_lib.keys        target/datas_lib.keys      the wrapped key file the libdatas_lib stand-in reads
 *   radioserver.audio     target/stream.mp3          the looped live stream (build/prepare.sh)
 *   radioserver.notice    target/notice.mp3          the clip of Voice/only_taiwan.mp3 (build/prepare.sh)
 *   radioserver.host      localhost                  the host name in the URLs it hands out
 *   radioserver.wrapPassword / radioserver.wrapSalt   the app's placeholder password and salt
 *   radioserver.log       true                       one line per request on System.out
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class RadioServer {

    static final String TOKEN_INVALID = "token invalid", DATA_INVALID = "data invalid";
    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    static final String PLAYER_AGENT = "RadioPlayer/1.0 (local test)";

    public final int port = Integer.getInteger("radioserver.port", 8443);
    public final int httpPort = Integer.getInteger("radioserver.httpPort", 8080);
    public final String host = System.getProperty("radioserver.host", "localhost");
    final Path dataDir = Path.of(System.getProperty("radioserver.data", "stubs/server/data"));
    final Path keyStore = Path.of(System.getProperty("radioserver.keystore", "target/server.p12"));
    final String storePass = System.getProperty("radioserver.storepass", "changeit");
    final Path keySetFile = Path.of(System.getProperty("radioserver.keyset", "target/server-keyset.properties"));
    final Path keyFile = Path.of(System.getProperty("datas_lib.keys", "target/datas_lib.keys"));
    final Path audio = Path.of(System.getProperty("radioserver.audio", "target/stream.mp3"));
    final Path notice = Path.of(System.getProperty("radioserver.notice", "target/notice.mp3"));
    final String wrapPassword = System.getProperty("radioserver.wrapPassword", "Open navigation drawer");
    final String wrapSalt = System.getProperty("radioserver.wrapSalt", "Close navigation drawer");
    final boolean log = Boolean.parseBoolean(System.getProperty("radioserver.log", "true"));

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Catalogue catalogue = new Catalogue(dataDir);
    private KeySet keys;
    private Mp3Stream stream;
    private Instant started;
    private final List<HttpServer> servers = new ArrayList<>();
    private ExecutorService pool;

    // state: failure reports and the stream authorisation of type "C" channels
    private final List<Map<String, Object>> reports = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> failCounts = new ConcurrentHashMap<>();
    private final Map<String, Object[]> nonces = new ConcurrentHashMap<>();    // nonce -> {channel, expiry}
    private final Map<String, Object[]> sessions = new ConcurrentHashMap<>();  // session -> {channel, expiry}
    private final Map<String, String> tickets = new ConcurrentHashMap<>();     // ticket -> session

    /** With the argument "keys", only writes the wrapped key file (the build does so before the tests). */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("keys")) {
            RadioServer server = new RadioServer();
            KeySet.loadOrCreate(server.keySetFile).writeWrapped(server.keyFile, server.wrapPassword, server.wrapSalt);
            return;
        }
        RadioServer server = new RadioServer().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("stand-in server: " + server.baseUrl() + " (streams http://" + server.host + ":" + server.httpPort + "/live/<id>.mp3); key file " + server.keyFile.toAbsolutePath());
        Thread.currentThread().join();
    }

    /**
     * Writes the wrapped key file (and sets datas_lib.keys to it when unset), then opens the
     * listeners. Call it before the app's EncryToken class loads.
     */
    public synchronized RadioServer start() throws Exception {
        if (!servers.isEmpty()) return this;
        catalogue.refresh();
        keys = KeySet.loadOrCreate(keySetFile);
        keys.writeWrapped(keyFile, wrapPassword, wrapSalt);
        if (System.getProperty("datas_lib.keys") == null) System.setProperty("datas_lib.keys", keyFile.toAbsolutePath().toString());
        stream = Files.exists(audio) ? new Mp3Stream(audio) : null;
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, storePass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storePass.toCharArray());
        tls.init(kmf.getKeyManagers(), null, null);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "radio-server");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            HttpsServer s = HttpsServer.create(new InetSocketAddress(loopback, port), 64);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            servers.add(s);
            servers.add(HttpServer.create(new InetSocketAddress(loopback, httpPort), 64));
        } catch (IOException e) {
            stop();
            throw e;
        }
        for (HttpServer s : servers) {
            s.createContext("/", this::handle);
            s.setExecutor(pool);
            s.start();
        }
        started = Instant.now();
        return this;
    }

    public synchronized void stop() {
        for (HttpServer s : servers) s.stop(0);
        servers.clear();
        if (pool != null) pool.shutdownNow();
        pool = null;
    }

    /** The app's radioserviceServer: https://localhost:port/ */
    public String baseUrl() {
        return "https://" + host + ":" + port + "/";
    }

    public String streamUrl(String channelId) {
        return "http://" + host + ":" + httpPort + "/live/" + channelId + ".mp3";
    }

    /** A token as the app makes it now (for tests and the smoke check). */
    public String token() {
        return keys.token(Instant.now());
    }

    public String token(Instant at) {
        return keys.token(at);
    }

    /** A post-data field as the app's encryptPostData makes it now. */
    public String encryptField(String text) {
        return KeySet.outer(keys.encrypt(text, KeySet.dayOf(Instant.now())));
    }

    /** Decrypts an encrypted answer (RequestUrl, DecodeCRHKUrl) as the app does now. */
    public String decryptAnswer(String body) throws Exception {
        return keys.decrypt(KeySet.unouter(body), KeySet.dayOf(Instant.now()));
    }

    /** The failure reports received so far (channelId, channelName, country, appId, time, count). */
    public List<Map<String, Object>> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    // ---------------------------------------------------------------------------------------
    // dispatch

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String lower = path.toLowerCase(Locale.ROOT);
        int status = 200;
        try {
            catalogue.refresh();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery(), false);
            boolean post = ex.getRequestMethod().equals("POST");
            String body = post ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
            Map<String, String> f = lower.equals("/api/decodecrhkurl") ? form(body, true) : form(body, false);
            Instant now = Instant.now();
            switch (lower) {
                case "/api/lastupdatev2" -> text(ex, sync(f, now, true));
                case "/api/synclastupdate" -> text(ex, sync(f, now, false));
                case "/api/syncprogramversionv2", "/api/channelvercheckv2" -> text(ex, version(ex, f, now));
                case "/api/syncfavoritestationv2" -> text(ex, favoriteSync(f, now));
                case "/api/updatealarmfavoritechannelv2" -> text(ex, alarmFavorites(f, now));
                case "/api/requestprogram" -> text(ex, program(f, now));
                case "/api/channelprogramlist" -> html(ex, keys.verifyToken(f.get("azureToken"), now) == 0
                        ? page("Programme list", "<p>" + TOKEN_INVALID + "</p>") : schedulePage(f.get("channelID"), now));
                case "/getchannelprogramlist.aspx" -> html(ex, schedulePage(q.get("ChannelID"), now));
                case "/api/toclientmessage" -> text(ex, keys.verifyToken(f.get("azureToken"), now) == 0
                        ? TOKEN_INVALID : message(f.get("messageId"), f.get("countryCode")));
                case "/toclientmessage.aspx" -> text(ex, message(q.get("MessageID"), q.get("CountryCode")));
                case "/api/reportfailstation" -> text(ex, report(f, now));
                case "/api/requesturl" -> text(ex, requestUrl(f, now));
                case "/api/decodecrhkurl" -> text(ex, decodeUrl(f, now));
                case "/auth/start" -> status = authStart(ex, q, now);
                case "/auth/ticket" -> status = authTicket(ex, q, now);
                case "/mobileradioservice/radiosearchservice.asmx" -> status = search(ex, body, now);
                case "/about.aspx", "/abouttw.aspx", "/aboutcn.aspx" -> html(ex, about(lower, now));
                case "/appinfo.aspx" -> html(ex, appInfo());
                case "/voice/only_taiwan.mp3" -> status = file(ex, notice);
                case "/_state/reports" -> send(ex, 200, "application/json; charset=utf-8", gson.toJson(reports()));
                case "/_state/channels.csv" -> {
                    ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=channels.csv");
                    send(ex, 200, "text/csv; charset=utf-8", channelsCsv());
                }
                default -> {
                    if (lower.startsWith("/live/") && lower.endsWith(".mp3")) {
                        status = live(ex, path.substring(6, path.length() - 4), q, now);
                    } else {
                        status = 404;
                        send(ex, 404, "text/plain; charset=utf-8", "not found: " + path);
                    }
                }
            }
        } catch (Exception e) {
            // the app reads a body containing "Exception" as a server error (E3, E4)
            status = 500;
            try {
                send(ex, 500, "text/plain; charset=utf-8", "Exception: " + e);
            } catch (IOException ignored) {
                // the response was already started
            }
            if (log) e.printStackTrace();
        } finally {
            ex.close();
        }
        if (log) System.out.println("[stand-in server] " + ex.getRequestMethod() + " " + path + " -> " + status);
    }

    /** Form or query fields. raw: split on '&' and the first '=' without percent-decoding (E14). */
    static Map<String, String> form(String text, boolean raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return out;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            if (raw) {
                // Base64 has no '%'; a space is a '+' that went through form decoding
                v = v.contains("%") ? URLDecoder.decode(v, StandardCharsets.UTF_8) : v.replace(' ', '+');
            } else {
                k = URLDecoder.decode(k, StandardCharsets.UTF_8);
                v = URLDecoder.decode(v, StandardCharsets.UTF_8);
            }
            out.put(k, v);
        }
        return out;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        }
    }

    private static void text(HttpExchange ex, String body) throws IOException {
        send(ex, 200, body.startsWith("[") || body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8", body);
    }

    private static void html(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", body);
    }

    // ---------------------------------------------------------------------------------------
    // channel data as the app's Gson model reads it (BaseChannel/RadioChannel/FavoriteChannel)

    private JsonObject channelJson(Catalogue.Channel c) {
        JsonObject o = new JsonObject();
        o.addProperty("CountryCode", c.country);
        o.addProperty("CategoryName", c.category);
        o.addProperty("ChannelID", c.id);
        o.addProperty("ChannelName", c.name);
        o.addProperty("ChannelMMS", streamUrl(c.id));
        o.addProperty("ChannelType", c.type);
        o.addProperty("HasProgram", c.deleted == null && catalogue.hasSchedule(c.id) ? "Y" : "None");
        return o;
    }

    /** The countries of selectCountry/countryCode ("TW,0" -> TW); the default country when none. */
    private Set<String> countries(String select) {
        Set<String> out = new LinkedHashSet<>();
        if (select != null) {
            for (String part : select.split("[,;\\s]+")) {
                if (part.matches("[A-Za-z]{2}")) out.add(part.toUpperCase(Locale.ROOT));
            }
        }
        if (out.isEmpty()) out.add(catalogue.defaultCountry());
        return out;
    }

    /** A decrypted JSON object field, or null when it does not decrypt or parse. */
    private JsonElement field(Map<String, String> f, String name, int day, Instant now) {
        String plain = keys.decryptField(f.get(name), day, now);
        if (plain == null) return null;
        try {
            return JsonParser.parseString(plain);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Favourites changed after since (all when null); unknown or deleted ones get "(F)". */
    private JsonArray favorites(JsonArray ids, Instant since, Instant now) {
        JsonArray out = new JsonArray();
        Set<String> seen = new LinkedHashSet<>();
        for (JsonElement e : ids) {
            if (e.isJsonNull() || !seen.add(e.getAsString())) continue;
            String id = e.getAsString();
            Catalogue.Channel c = catalogue.find(id);
            JsonObject o;
            if (c == null) {
                o = new JsonObject();
                o.addProperty("ChannelID", id);
                o.addProperty("ChannelName", "(F)");
                o.addProperty("HasProgram", "None");
                o.addProperty("LST_Update", Catalogue.stamp(now));
            } else if (c.deleted != null) {
                o = channelJson(c);
                o.addProperty("ChannelName", c.name + "(F)");
                o.addProperty("LST_Update", Catalogue.stamp(c.deleted));
            } else if (since == null || c.updated.isAfter(since)) {
                o = channelJson(c);
                o.addProperty("LST_Update", Catalogue.stamp(c.updated));
            } else {
                continue;
            }
            out.add(o);
        }
        return out;
    }

    /** lastUpdate of a post: null (send everything) when absent; "bad" marks an unreadable one. */
    private static Instant since(JsonObject post, boolean[] bad) {
        JsonElement e = post.get("lastUpdate");
        if (e == null || e.isJsonNull()) return null;
        Instant t = Catalogue.parseDate(e.getAsString());
        if (t == null) bad[0] = true;
        return t;
    }

    // ---------------------------------------------------------------------------------------
    // E1 LastUpdateV2 (full) and E2 SyncLastUpdate (incremental)

    private String sync(Map<String, String> f, Instant now, boolean full) {
        int day = keys.verifyToken(f.get("azureToken"), now);
        if (day == 0) return TOKEN_INVALID;
        JsonElement channelPost = field(f, "channelPostData", day, now);
        JsonElement favoritePost = field(f, "favoritePostData", day, now);
        if (channelPost == null || !channelPost.isJsonObject() || favoritePost == null || !favoritePost.isJsonObject()) return DATA_INVALID;
        JsonObject cp = channelPost.getAsJsonObject(), fp = favoritePost.getAsJsonObject();
        boolean[] bad = {false};
        Instant since = since(cp, bad), favSince = since(fp, bad);
        if (bad[0]) return DATA_INVALID;
        Set<String> countries = countries(cp.has("selectCountry") && !cp.get("selectCountry").isJsonNull() ? cp.get("selectCountry").getAsString() : null);
        Instant version = catalogue.version(null);
        JsonObject answer = new JsonObject();
        if (full) {
            if (since == null || since.isBefore(version)) {
                JsonArray stations = new JsonArray(), programs = new JsonArray();
                for (Catalogue.Channel c : catalogue.all()) {
                    if (c.deleted != null || !countries.contains(c.country)) continue;
                    stations.add(channelJson(c));
                    if (catalogue.hasSchedule(c.id)) programs.add(c.id);
                }
                answer.add("stations", stations);
                answer.add("programs", programs);
            }
        } else {
            JsonArray stations = new JsonArray();
            for (Catalogue.Channel c : catalogue.all()) {
                if (!countries.contains(c.country)) continue;
                boolean gone = c.deleted != null;
                Instant changed = gone ? c.deleted : c.updated;
                if (since != null && !changed.isAfter(since)) continue;
                JsonObject o = channelJson(c);
                o.addProperty("ChannelState", gone ? 0 : 1);
                stations.add(o);
            }
            answer.add("stations", stations);
        }
        JsonArray ids = fp.has("stations") && fp.get("stations").isJsonArray() ? fp.getAsJsonArray("stations") : new JsonArray();
        answer.add("favorites", favorites(ids, favSince, now));
        answer.addProperty("stationLastUpdate", Catalogue.stamp(version));
        answer.addProperty("favoriteLastUpdate", Catalogue.stamp(version));
        return gson.toJson(answer);
    }

    // E5 SyncFavoriteStationV2
    private String favoriteSync(Map<String, String> f, Instant now) {
        int day = keys.verifyToken(f.get("azureToken"), now);
        if (day == 0) return TOKEN_INVALID;
        JsonElement post = field(f, "favoritePostData", day, now);
        if (post == null || !post.isJsonObject()) return DATA_INVALID;
        boolean[] bad = {false};
        Instant since = since(post.getAsJsonObject(), bad);
        if (bad[0]) return DATA_INVALID;
        JsonElement ids = post.getAsJsonObject().get("stations");
        JsonObject answer = new JsonObject();
        answer.add("favorites", favorites(ids != null && ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray(), since, now));
        answer.addProperty("favoriteLastUpdate", Catalogue.stamp(catalogue.version(null)));
        return gson.toJson(answer);
    }

    // E6 UpdateAlarmFavoriteChannelV2: a bare array of the current records
    private String alarmFavorites(Map<String, String> f, Instant now) {
        int day = keys.verifyToken(f.get("azureToken"), now);
        if (day == 0) return TOKEN_INVALID;
        JsonElement ids = field(f, "stations", day, now);
        if (ids == null || !ids.isJsonArray()) return DATA_INVALID;
        return gson.toJson(favorites(ids.getAsJsonArray(), null, now));
    }

    // E3 SyncProgramVersionV2 and E4 ChannelVerCheckV2
    private String version(HttpExchange ex, Map<String, String> f, Instant now) {
        if (keys.verifyToken(f.get("azureToken"), now) == 0) return TOKEN_INVALID;
        String country = countries(f.get("countryCode")).iterator().next();
        boolean known = catalogue.all().stream().anyMatch(c -> c.country.equals(country));
        Instant v = catalogue.version(known ? Set.of(country) : null);
        JsonObject answer = new JsonObject();
        answer.addProperty("countryCode", country);
        // minutes from 2000-01-01 to the country's latest catalogue change: grows with every change
        answer.addProperty("progVer", String.valueOf(Duration.between(Instant.parse("2000-01-01T00:00:00Z"), v).toMinutes()));
        answer.addProperty("ipLocation", catalogue.ipLocation(ex.getRemoteAddress().getAddress().getHostAddress()));
        answer.addProperty("storeVer", catalogue.storeVer());
        // two regexes joined by a full-width bar: a player-config entry, then the URL inside it
        answer.addProperty("pattern", "hlsManifestUrl[^&]+｜https?://[^\"\\\\&\\s]+");
        return gson.toJson(answer);
    }

    // ---------------------------------------------------------------------------------------
    // E7 RequestProgram, E8 the schedule page, E9 the client message

    private String program(Map<String, String> f, Instant now) {
        if (keys.verifyToken(f.get("azureToken"), now) == 0) return "Fail";
        Catalogue.Channel c = catalogue.find(f.get("channelID"));
        Catalogue.Slot[] air = c == null || c.deleted != null ? null : catalogue.onAir(c, now);
        if (air == null) return "Fail";
        Catalogue.Slot s = air[0], n = air[1];
        String next = n == null ? c.name : "Next: " + n.title + " " + n.from;
        return s.title + "<br/>" + s.from + "-" + s.to + " " + s.host + "<br/>" + next;
    }

    private String schedulePage(String id, Instant now) {
        Catalogue.Channel c = catalogue.find(id);
        if (c == null || c.deleted != null || !catalogue.hasSchedule(c.id)) {
            return page("Programme list", "<p>No programme list for " + esc(String.valueOf(id)) + ".</p>");
        }
        int today = now.atZone(catalogue.zone(c)).getDayOfWeek().getValue();
        Catalogue.Slot[] air = catalogue.onAir(c, now);
        StringBuilder b = new StringBuilder("<h2>" + esc(c.name) + "</h2><p>" + esc(c.category) + ", times in "
                + catalogue.zone(c) + "</p><table border=1 cellpadding=4>");
        String[] names = {"", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        for (int d = 1; d <= 7; d++) {
            b.append(d == today ? "<tr style='background:#ffe9a8'>" : "<tr>").append("<th>").append(names[d]).append("</th><td>");
            for (Catalogue.Slot s : catalogue.day(c, d)) {
                boolean onAir = d == today && air != null && air[0] == s;
                b.append(onAir ? "<b>" : "").append(s.from).append('-').append(s.to).append(' ').append(esc(s.title))
                        .append(" (").append(esc(s.host)).append(')').append(onAir ? " &#9654;</b>" : "").append("<br/>");
            }
            b.append("</td></tr>");
        }
        return page(c.name, b.append("</table>").toString());
    }

    private String message(String after, String country) {
        int serial;
        try {
            serial = after == null || after.isEmpty() ? 0 : Integer.parseInt(after.trim());
        } catch (NumberFormatException e) {
            return DATA_INVALID;
        }
        JsonObject m = catalogue.message(serial, countries(country).iterator().next());
        if (m == null) return "NoClientMessage";
        JsonArray a = new JsonArray();
        a.add(m);
        return gson.toJson(a);
    }

    // E10 ReportFailStation
    private String report(Map<String, String> f, Instant now) {
        if (keys.verifyToken(f.get("azureToken"), now) == 0) return "Fail!";
        Catalogue.Channel c = catalogue.find(f.get("channelId"));
        if (c == null) return "Fail!";
        int count = failCounts.merge(c.id, 1, Integer::sum);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("channelId", c.id);
        r.put("channelName", f.get("channelName"));
        r.put("country", f.get("country"));
        r.put("appId", f.get("appId"));
        r.put("time", Catalogue.stamp(now));
        r.put("count", count);
        reports.add(r);
        return "OK " + count;
    }

    // ---------------------------------------------------------------------------------------
    // E11 RequestUrl, E13 the cookie authorisation of type "C", E14 DecodeCRHKUrl, E20 streams

    private String requestUrl(Map<String, String> f, Instant now) {
        int day = keys.verifyToken(f.get("azureToken"), now);
        if (day == 0) return TOKEN_INVALID;
        Catalogue.Channel c = catalogue.find(f.get("channelID"));
        if (c == null || c.deleted != null) return DATA_INVALID;
        int retry;
        try {
            retry = Integer.parseInt(f.getOrDefault("retryCount", "1").trim());
        } catch (NumberFormatException e) {
            return DATA_INVALID;
        }
        JsonObject info = new JsonObject();
        JsonArray keysOut = new JsonArray(), values = new JsonArray();
        if (c.type.equals("C")) {
            info.addProperty("requestUrl", baseUrl() + "auth/start?ch=" + c.id);
            info.addProperty("domainName", host);
            info.addProperty("requestIsClient", "C1");
            info.addProperty("responseHeaderCookieName", "Set-Cookie");
            info.addProperty("responseHederCookiePattern", "rsSession");
            info.addProperty("requestHeaderCookieName", "Cookie");
            keysOut.add("DefaultUserAgent");
            values.add("");
        } else {
            // from the third try on, the backup source of the channel
            String url = c.type.equals("B") ? baseUrl() + "Voice/only_taiwan.mp3" : streamUrl(c.id) + (retry >= 3 ? "?alt=1" : "");
            info.addProperty("currentPlayMMS", url);
            info.addProperty("domainName", "none.domain");
            info.addProperty("requestIsClient", "S1");
            keysOut.add("User-Agent");
            values.add(PLAYER_AGENT);
            keysOut.add("Referer");
            values.add(baseUrl());
        }
        info.add("requestHeaderKey", keysOut);
        info.add("requestHeaderValue", values);
        return keys.encryptAnswer(gson.toJson(info), day);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static boolean alive(Object[] entry, Instant now) {
        return entry != null && ((Instant) entry[1]).isAfter(now);
    }

    /** GET auth/start?ch=: a 302 to the ticket page, for a type "C" channel and a client with a User-Agent. */
    private int authStart(HttpExchange ex, Map<String, String> q, Instant now) throws IOException {
        Catalogue.Channel c = catalogue.find(q.get("ch"));
        if (c == null || c.deleted != null || !c.type.equals("C") || ex.getRequestHeaders().getFirst("User-Agent") == null) {
            send(ex, 403, "text/plain; charset=utf-8", "forbidden");
            return 403;
        }
        String nonce = hex(8);
        nonces.put(nonce, new Object[]{c.id, now.plusSeconds(60)});
        ex.getResponseHeaders().set("Location", baseUrl() + "auth/ticket?ch=" + c.id + "&n=" + nonce);
        ex.sendResponseHeaders(302, -1);
        return 302;
    }

    /** GET auth/ticket?ch=&n=: three session cookies and a page holding a one-time ticket. */
    private int authTicket(HttpExchange ex, Map<String, String> q, Instant now) throws IOException {
        String ch = q.get("ch");
        Object[] n = q.get("n") == null ? null : nonces.remove(q.get("n"));
        if (!alive(n, now) || !n[0].equals(ch)) {
            send(ex, 403, "text/plain; charset=utf-8", "forbidden");
            return 403;
        }
        String session = hex(12), ticket = hex(12);
        sessions.put(session, new Object[]{ch, now.plus(Duration.ofHours(2))});
        tickets.put(ticket, session);
        ex.getResponseHeaders().add("Set-Cookie", "rsSession=" + session + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", "rsSessionPref=lang-en; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", "rsSessionV2=" + hex(6) + "; Path=/");
        html(ex, "<html><body><script>var player = {src: \"live/" + ch + ".mp3?ticket=" + ch + "." + ticket + "\"};</script></body></html>");
        return 200;
    }

    /** POST api/DecodeCRHKUrl: the ticket page (encrypted) -> the session's stream URL (encrypted). */
    private String decodeUrl(Map<String, String> f, Instant now) {
        int day = keys.verifyToken(f.get("azureToken"), now);
        if (day == 0) return TOKEN_INVALID;
        String page = keys.decryptField(f.get("urlEncode"), day, now);
        if (page == null) return DATA_INVALID;
        Matcher m = Pattern.compile("ticket=([A-Za-z0-9]+)\\.([0-9a-f]+)").matcher(page);
        if (!m.find()) return "Fail";
        String session = tickets.remove(m.group(2));
        Object[] s = session == null ? null : sessions.get(session);
        if (!alive(s, now) || !s[0].equals(m.group(1))) return "Fail";
        return keys.encryptAnswer(streamUrl(m.group(1)) + "?sess=" + session, day);
    }

    /** GET live/<id>.mp3: the endless live stream of a channel, paced in real time. */
    private int live(HttpExchange ex, String id, Map<String, String> q, Instant now) throws IOException {
        Catalogue.Channel c = catalogue.find(id);
        if (c == null || c.deleted != null) {
            send(ex, 404, "text/plain; charset=utf-8", "no such station: " + id);
            return 404;
        }
        if (c.type.equals("C") && !alive(sessions.get(q.getOrDefault("sess", "")), now)) {
            send(ex, 403, "text/plain; charset=utf-8", "no session");
            return 403;
        }
        if (stream == null) {
            send(ex, 503, "text/plain; charset=utf-8", "no audio file " + audio);
            return 503;
        }
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        var h = ex.getResponseHeaders();
        h.set("Content-Type", "audio/mpeg");
        h.set("Cache-Control", "no-cache");
        h.set("icy-name", c.name);
        h.set("icy-br", String.valueOf(stream.bitrateKbps));
        if (icy) h.set("icy-metaint", "16000");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            return 200;
        }
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            stream.play(out, icy ? 16000 : 0, () -> {
                Catalogue.Slot[] air = catalogue.onAir(c, Instant.now());
                return air == null ? c.name : c.name + " - " + air[0].title;
            });
        } catch (IOException clientGone) {
            // the player closed the connection
        }
        return 200;
    }

    /** A finite file with Content-Length and single Range support. */
    private static int file(HttpExchange ex, Path p) throws IOException {
        if (!Files.exists(p)) {
            send(ex, 404, "text/plain; charset=utf-8", "no file " + p);
            return 404;
        }
        byte[] b = Files.readAllBytes(p);
        int from = 0, to = b.length - 1, status = 200;
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, b.length - Integer.parseInt(m.group(2)));
            } else {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
                ex.sendResponseHeaders(416, -1);
                return 416;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        }
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : to - from + 1);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b, from, to - from + 1);
            }
        }
        return status;
    }

    // ---------------------------------------------------------------------------------------
    // E16 the SOAP 1.2 search SearchByAnyNameWithMMS

    private int search(HttpExchange ex, String body, Instant now) throws IOException {
        String ns = "http://tempuri.org/", country, keyword, token;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
            NodeList method = doc.getElementsByTagNameNS("*", "SearchByAnyNameWithMMS");
            if (method.getLength() == 0) return soapFault(ex, "Sender", "unknown method");
            Element call = (Element) method.item(0);
            if (call.getNamespaceURI() != null) ns = call.getNamespaceURI();
            country = childText(call, "countryCode");
            keyword = childText(call, "anyChannelName");
            token = childText(call, "azureToken");
        } catch (Exception e) {
            return soapFault(ex, "Sender", DATA_INVALID);
        }
        if (keys.verifyToken(token, now) == 0) return soapFault(ex, "Sender", TOKEN_INVALID);
        Set<String> countries = countries(country);
        String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        JsonArray result = new JsonArray();
        for (Catalogue.Channel c : catalogue.all()) {
            if (c.deleted != null || !countries.contains(c.country)) continue;
            if (!c.name.toLowerCase(Locale.ROOT).contains(k) && !c.category.toLowerCase(Locale.ROOT).contains(k)) continue;
            JsonObject o = channelJson(c);
            o.remove("HasProgram");
            o.add("ChannelTypeV2", o.remove("ChannelType"));
            result.add(o);
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP12 + "\"><soap:Body>"
                + "<SearchByAnyNameWithMMSResponse xmlns=\"" + esc(ns) + "\"><SearchByAnyNameWithMMSResult>"
                + esc(gson.toJson(result)) + "</SearchByAnyNameWithMMSResult></SearchByAnyNameWithMMSResponse></soap:Body></soap:Envelope>";
        send(ex, 200, "application/soap+xml; charset=utf-8", xml);
        return 200;
    }

    private static String childText(Element parent, String local) {
        NodeList l = parent.getElementsByTagNameNS("*", local);
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }

    private static int soapFault(HttpExchange ex, String code, String reason) throws IOException {
        send(ex, 500, "application/soap+xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
                + SOAP12 + "\"><soap:Body><soap:Fault><soap:Code><soap:Value>soap:" + code + "</soap:Value></soap:Code>"
                + "<soap:Reason><soap:Text xml:lang=\"en\">" + esc(reason) + "</soap:Text></soap:Reason></soap:Fault></soap:Body></soap:Envelope>");
        return 500;
    }

    // ---------------------------------------------------------------------------------------
    // E17 About*.aspx, E18 AppInfo.aspx, and the catalogue download

    private String about(String path, Instant now) {
        String[] t = path.equals("/abouttw.aspx")
                ? new String[]{"關於", "本機測試伺服器", "頻道目錄版本", "各國頻道數", "已運行", "下載頻道清單 (CSV)"}
                : path.equals("/aboutcn.aspx")
                ? new String[]{"关于", "本机测试服务器", "频道目录版本", "各国频道数", "已运行", "下载频道列表 (CSV)"}
                : new String[]{"About", "Local test server", "Catalogue version", "Stations per country", "Up for", "Download the station list (CSV)"};
        Map<String, Integer> counts = new TreeMap<>();
        for (Catalogue.Channel c : catalogue.all()) {
            if (c.deleted == null) counts.merge(c.country, 1, Integer::sum);
        }
        StringBuilder b = new StringBuilder("<h2>" + t[1] + "</h2><p>" + t[2] + ": " + Catalogue.stamp(catalogue.version(null))
                + " UTC</p><p>" + t[3] + ":</p><ul>");
        counts.forEach((k, v) -> b.append("<li>").append(k).append(": ").append(v).append("</li>"));
        long s = Duration.between(started, now).getSeconds();
        b.append("</ul><p>").append(t[4]).append(": ").append(String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60))
                .append("</p><p><a href=\"").append(baseUrl()).append("_state/channels.csv\">").append(t[5]).append("</a></p>");
        return page(t[0], b.toString());
    }

    private String appInfo() {
        StringBuilder b = new StringBuilder("<h2>What's new</h2>");
        for (JsonElement e : catalogue.history()) {
            JsonObject v = e.getAsJsonObject();
            b.append("<h3>").append(esc(v.get("version").getAsString())).append(" (").append(esc(v.get("date").getAsString())).append(")</h3><ul>");
            for (JsonElement n : v.getAsJsonArray("notes")) b.append("<li>").append(esc(n.getAsString())).append("</li>");
            b.append("</ul>");
        }
        return page("What's new", b.toString());
    }

    private String channelsCsv() {
        StringBuilder b = new StringBuilder("CountryCode,CategoryName,ChannelID,ChannelName,ChannelMMS,ChannelType\n");
        for (Catalogue.Channel c : catalogue.all()) {
            if (c.deleted == null) {
                b.append(String.join(",", c.country, c.category, c.id, c.name, streamUrl(c.id), c.type)).append('\n');
            }
        }
        return b.toString();
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
