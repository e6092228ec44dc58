/*
 * Stand-in for the app's server (local test replacement), part: its data. Reads the JSON files of
 * the data folder (channels, schedules, messages, versions), reloads them when one changes, and
 * answers the questions the endpoints ask of them.
 */
package stubs.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class Catalogue {

    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern DATE = Pattern.compile(
            "\\s*(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})(?:[ T](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.\\d+)?)?)?\\s*");

    static final class Channel {
        String id, country, category, name, type;
        Instant updated, deleted;
    }

    static final class Slot {
        LocalTime from, to;
        String title, host;
        Set<Integer> days;

        boolean covers(ZonedDateTime t) {
            LocalTime now = t.toLocalTime();
            int day = t.getDayOfWeek().getValue();
            if (!from.isAfter(to) ? !now.isBefore(from) && now.isBefore(to) : !now.isBefore(from)) {
                return days.contains(day);
            }
            // the part after midnight of a slot that began the day before
            int yesterday = day == 1 ? 7 : day - 1;
            return to.isBefore(from) && now.isBefore(to) && days.contains(yesterday);
        }
    }

    private final Path dir;
    private long loadedStamp = -1;
    private Map<String, Channel> channels = new LinkedHashMap<>();
    private Map<String, ZoneId> zones = new LinkedHashMap<>();
    private Map<String, List<Slot>> schedules = new LinkedHashMap<>();
    private JsonArray messages = new JsonArray();
    private JsonObject versions = new JsonObject();

    Catalogue(Path dir) {
        this.dir = dir;
    }

    /** Reloads the files when any of them changed since the last load. */
    synchronized void refresh() throws IOException {
        long stamp = 0;
        for (String f : new String[]{"channels.json", "schedules.json", "messages.json", "versions.json"}) {
            Path p = dir.resolve(f);
            stamp = stamp * 31 + (Files.exists(p) ? Files.getLastModifiedTime(p).toMillis() + Files.size(p) : 0);
        }
        if (stamp == loadedStamp) return;
        JsonObject c = read("channels.json");
        Map<String, ZoneId> z = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : c.getAsJsonObject("timeZones").entrySet()) {
            z.put(e.getKey(), ZoneId.of(e.getValue().getAsString()));
        }
        Map<String, Channel> ch = new LinkedHashMap<>();
        for (JsonElement e : c.getAsJsonArray("channels")) {
            JsonObject o = e.getAsJsonObject();
            Channel x = new Channel();
            x.id = o.get("id").getAsString();
            x.country = o.get("country").getAsString();
            x.category = o.get("category").getAsString();
            x.name = o.get("name").getAsString();
            x.type = o.get("type").getAsString();
            x.updated = parseDate(o.get("updated").getAsString());
            x.deleted = o.has("deleted") ? parseDate(o.get("deleted").getAsString()) : null;
            ch.put(x.id, x);
        }
        Map<String, List<Slot>> s = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : read("schedules.json").entrySet()) {
            if (!e.getValue().isJsonArray()) continue;
            List<Slot> slots = new ArrayList<>();
            for (JsonElement se : e.getValue().getAsJsonArray()) {
                JsonObject o = se.getAsJsonObject();
                Slot slot = new Slot();
                slot.from = LocalTime.parse(o.get("from").getAsString());
                slot.to = LocalTime.parse(o.get("to").getAsString());
                slot.title = o.get("title").getAsString();
                slot.host = o.has("host") ? o.get("host").getAsString() : "";
                slot.days = new java.util.TreeSet<>();
                if (o.has("days")) {
                    for (JsonElement d : o.getAsJsonArray("days")) slot.days.add(d.getAsInt());
                } else {
                    for (int d = 1; d <= 7; d++) slot.days.add(d);
                }
                slots.add(slot);
            }
            s.put(e.getKey(), slots);
        }
        zones = z;
        channels = ch;
        schedules = s;
        messages = read("messages.json").getAsJsonArray("messages");
        versions = read("versions.json");
        loadedStamp = stamp;
    }

    private JsonObject read(String name) throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve(name))).getAsJsonObject();
    }

    /** Parses the date forms the app sends (and the server's own stamps) as UTC; null if none. */
    static Instant parseDate(String text) {
        if (text == null) return null;
        Matcher m = DATE.matcher(text);
        if (!m.matches()) return null;
        try {
            LocalDateTime t = LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                    m.group(5) == null ? 0 : Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
            return t.toInstant(ZoneOffset.UTC);
        } catch (java.time.DateTimeException e) {
            return null;
        }
    }

    static String stamp(Instant t) {
        return STAMP.format(t.atZone(ZoneOffset.UTC));
    }

    synchronized Channel find(String id) {
        return id == null ? null : channels.get(id.trim());
    }

    synchronized List<Channel> all() {
        return new ArrayList<>(channels.values());
    }

    /** The newest change (update or deletion) in the given countries, or in all when null. */
    synchronized Instant version(Set<String> countries) {
        Instant v = Instant.parse("2000-01-01T00:00:00Z");
        for (Channel c : channels.values()) {
            if (countries != null && !countries.contains(c.country)) continue;
            if (c.updated.isAfter(v)) v = c.updated;
            if (c.deleted != null && c.deleted.isAfter(v)) v = c.deleted;
        }
        return v;
    }

    synchronized boolean hasSchedule(String id) {
        return schedules.containsKey(id) && !schedules.get(id).isEmpty();
    }

    synchronized ZoneId zone(Channel c) {
        return zones.getOrDefault(c.country, ZoneOffset.UTC);
    }

    /** The slot on air at t in the channel's time zone, and the one after it; null when none. */
    synchronized Slot[] onAir(Channel c, Instant t) {
        List<Slot> slots = schedules.get(c.id);
        if (slots == null) return null;
        ZonedDateTime local = t.atZone(zone(c));
        Slot now = null;
        for (Slot s : slots) {
            if (s.covers(local)) now = s;
        }
        if (now == null) return null;
        Slot next = null;
        // the first slot that covers a moment after the current one ends
        ZonedDateTime end = local.with(now.to);
        if (!end.isAfter(local)) end = end.plusDays(1);
        for (Slot s : slots) {
            if (s != now && s.covers(end)) next = s;
        }
        return new Slot[]{now, next};
    }

    /** The slots of one ISO weekday, in start order. */
    synchronized List<Slot> day(Channel c, int weekday) {
        List<Slot> out = new ArrayList<>();
        for (Slot s : schedules.getOrDefault(c.id, List.of())) {
            if (s.days.contains(weekday)) out.add(s);
        }
        out.sort(Comparator.comparing(s -> s.from));
        return out;
    }

    /** The newest message above the given serial whose country list holds the country. */
    synchronized JsonObject message(int afterSerial, String country) {
        JsonObject best = null;
        for (JsonElement e : messages) {
            JsonObject m = e.getAsJsonObject();
            int serial = m.get("SERIAL").getAsInt();
            boolean forCountry = Set.of(m.get("CountryCode").getAsString().split("\\s*,\\s*")).contains(country);
            if (serial > afterSerial && forCountry && (best == null || serial > best.get("SERIAL").getAsInt())) best = m;
        }
        return best == null ? null : best.deepCopy();
    }

    synchronized String storeVer() {
        return versions.get("storeVer").getAsString();
    }

    synchronized String defaultCountry() {
        return versions.get("defaultCountry").getAsString();
    }

    synchronized JsonArray history() {
        return versions.getAsJsonArray("history").deepCopy();
    }

    /** The location of a client address by the longest matching prefix of the table. */
    synchronized String ipLocation(String address) {
        String best = null, where = "Unknown";
        for (Map.Entry<String, JsonElement> e : versions.getAsJsonObject("ipLocation").entrySet()) {
            if (address.startsWith(e.getKey()) && (best == null || e.getKey().length() > best.length())) {
                best = e.getKey();
                where = e.getValue().getAsString();
            }
        }
        return where;
    }
}
