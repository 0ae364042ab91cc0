/*
 * Stand-in for a SABnzbd server (none is served here), on the JDK alone. It serves the small part
 * of the SABnzbd API that the app uses, from a queue, a history and a paused flag that it keeps in
 * memory, and listens on 127.0.0.1 only.
 *
 * Run: java stubs/sabnzbd/sabnzbd/SabnzbdStandIn.java PORT APIKEY USERNAME PASSWORD [STATE.json]
 * STATE.json: {"kbpersec": 512, "queue": [{"nzo_id","filename","mb","mbleft"}], "history":
 * [{"nzo_id","name","status","size"}]}; every key may be left out. PORT 0 takes any free port.
 */
package sabnzbd;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SabnzbdStandIn {
    private final String apikey;
    private final String credentials;
    private final HttpServer server;
    /** Queue slots in queue order; each holds nzo_id, filename, mb, mbleft and a paused flag. */
    public final List<Map<String, Object>> queue = new ArrayList<>();
    /** History slots, each holding nzo_id, name, status and size. */
    public final List<Map<String, Object>> history = new ArrayList<>();
    public boolean paused;
    /**
     * This stub reports this fixed rate as the speed (or 0 when paused or empty), and mbleft never
     * falls because nothing is downloaded. SABnzbd reports its measured speed and counts mbleft
     * down as it downloads.
     */
    private double kbpersec = 512;
    private int lastId;

    @SuppressWarnings("unchecked")
    public SabnzbdStandIn(int port, String apikey, String username, String password, String stateFile)
            throws IOException {
        this.apikey = apikey;
        this.credentials = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (stateFile != null) {
            Map<String, Object> state = (Map<String, Object>) new Parser(
                    new String(Files.readAllBytes(Paths.get(stateFile)), StandardCharsets.UTF_8)).value();
            if (state.containsKey("kbpersec")) {
                kbpersec = ((Number) state.get("kbpersec")).doubleValue();
            }
            for (Object slot : (List<Object>) state.getOrDefault("queue", new ArrayList<>())) {
                Map<String, Object> s = (Map<String, Object>) slot;
                s.computeIfAbsent("nzo_id", key -> newId());
                s.putIfAbsent("mb", "0.00");
                s.putIfAbsent("mbleft", s.get("mb"));
                s.put("paused", Boolean.TRUE.equals(s.get("paused")));
                queue.add(s);
            }
            for (Object slot : (List<Object>) state.getOrDefault("history", new ArrayList<>())) {
                history.add((Map<String, Object>) slot);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api", exchange -> answer(exchange, api(exchange)));
        server.createContext("/config/general", this::configGeneral);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String newId() {
        return "SABnzbd_nzo_" + (++lastId);
    }

    private synchronized String api(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (!apikey.equals(query.get("apikey"))) {
            return "{\"status\":false,\"error\":\"API Key Incorrect\"}";
        }
        String mode = String.valueOf(query.get("mode"));
        String name = query.get("name");
        String value = query.get("value");
        switch (mode) {
            case "queue":
                if (name == null) {
                    return json(queueState());
                }
                Map<String, Object> slot = find(queue, value);
                if (slot == null) {
                    return "{\"status\":false,\"error\":\"No such item\"}";
                }
                if (name.equals("delete")) {
                    queue.remove(slot);
                } else if (name.equals("pause") || name.equals("resume")) {
                    slot.put("paused", name.equals("pause"));
                } else {
                    // Only delete, pause and resume are handled on a queue item here; SABnzbd
                    // supports more queue operations.
                    return "{\"status\":false,\"error\":\"not implemented\"}";
                }
                return "{\"status\":true,\"nzo_ids\":[" + json(value) + "]}";
            case "history":
                if ("delete".equals(name)) {
                    return "{\"status\":" + history.remove(find(history, value)) + "}";
                }
                return "{\"history\":{\"slots\":" + json(history) + "}}";
            case "pause":
            case "resume":
                paused = mode.equals("pause");
                return "{\"status\":true}";
            case "switch":
                Map<String, Object> moved = find(queue, value);
                if (moved == null) {
                    return "{\"result\":{\"position\":-1,\"priority\":0}}";
                }
                queue.remove(moved);
                int position = Math.max(0, Math.min(queue.size(), Integer.parseInt(query.get("value2"))));
                queue.add(position, moved);
                return "{\"result\":{\"position\":" + position + ",\"priority\":0}}";
            case "addurl":
                // This stub does not fetch the URL. It takes the last path segment as the filename
                // and queues the item with 0 bytes, whereas SABnzbd downloads the NZB from the
                // URL.
                String path = URI.create(name).getPath();
                return add(path.substring(path.lastIndexOf('/') + 1), 0);
            case "addfile":
                return addFile(exchange);
            default:
                // Any other mode gets "not implemented" here; SABnzbd's API has many more modes.
                return "{\"status\":false,\"error\":\"not implemented\"}";
        }
    }

    private String add(String filename, long bytes) {
        Map<String, Object> slot = new LinkedHashMap<>();
        slot.put("nzo_id", newId());
        slot.put("filename", filename);
        slot.put("mb", String.format(Locale.ROOT, "%.2f", bytes / 1048576.0));
        slot.put("mbleft", slot.get("mb"));
        slot.put("paused", false);
        slot.put("bytes", bytes);
        queue.add(slot);
        return "{\"status\":true,\"nzo_ids\":[" + json(slot.get("nzo_id")) + "]}";
    }

    /** Takes the "nzbfile" part of a multipart/form-data POST. */
    private String addFile(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!exchange.getRequestMethod().equals("POST") || at < 0) {
            return "{\"status\":false,\"error\":\"expects a multipart POST\"}";
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        // ISO-8859-1 maps each byte to one char, so indexes into the text are indexes into body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(at + 9).replace("\"", "").trim();
        for (int start = text.indexOf(delimiter); start >= 0; ) {
            int next = text.indexOf("\r\n" + delimiter, start + delimiter.length());
            int headersEnd = text.indexOf("\r\n\r\n", start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = text.substring(start, headersEnd);
            if (headers.contains("name=\"nzbfile\"") && headers.contains("filename=\"")) {
                int nameAt = headers.indexOf("filename=\"") + 10;
                String filename = headers.substring(nameAt, headers.indexOf('"', nameAt));
                filename = filename.substring(filename.lastIndexOf('/') + 1);
                // The part is not read as an NZB: its length in bytes becomes the item's size.
                // SABnzbd parses the uploaded NZB to find what to download.
                return add(filename, next - (headersEnd + 4));
            }
            start = next + 2;
        }
        return "{\"status\":false,\"error\":\"no nzbfile part\"}";
    }

    private Map<String, Object> queueState() {
        List<Object> slots = new ArrayList<>();
        double mbleftTotal = 0;
        boolean first = true;
        for (Map<String, Object> slot : queue) {
            double mb = Double.parseDouble(slot.get("mb").toString());
            double mbleft = Double.parseDouble(slot.get("mbleft").toString());
            boolean slotPaused = (Boolean) slot.get("paused");
            String status = slotPaused ? "Paused" : (first && !paused ? "Downloading" : "Queued");
            first &= slotPaused;
            if (!slotPaused) {
                mbleftTotal += mbleft;
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("nzo_id", slot.get("nzo_id"));
            out.put("filename", slot.get("filename"));
            out.put("mbleft", slot.get("mbleft"));
            out.put("mb", slot.get("mb"));
            out.put("percentage", String.valueOf(mb > 0 ? Math.round(100 * (mb - mbleft) / mb) : 0));
            out.put("eta", "unknown");
            out.put("timeleft", slotPaused ? "0:00:00" : timeLeft(mbleftTotal));
            out.put("status", status);
            slots.add(out);
        }
        double speed = paused || mbleftTotal == 0 ? 0 : kbpersec;
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("slots", slots);
        state.put("kbpersec", String.format(Locale.ROOT, "%.2f", speed));
        state.put("speed", String.format(Locale.ROOT, "%.0f K", speed));
        state.put("timeleft", timeLeft(mbleftTotal));
        state.put("paused", paused);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("queue", state);
        return answer;
    }

    private String timeLeft(double mbleft) {
        long seconds = paused ? 0 : Math.round(mbleft * 1024 / kbpersec);
        return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private void configGeneral(HttpExchange exchange) throws IOException {
        if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"SABnzbd\"");
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // This page holds only an input carrying the API key, unlike SABnzbd's general settings
        // page, which holds the full set of settings.
        answer(exchange, "<html><body><form><input type=\"text\" id=\"apikey\" value=\"" + apikey
                + "\"></form></body></html>");
    }

    private static Map<String, Object> find(List<Map<String, Object>> slots, String nzoId) {
        for (Map<String, Object> slot : slots) {
            if (slot.get("nzo_id").equals(nzoId)) {
                return slot;
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** Writes maps, lists, strings, numbers and booleans as JSON. */
    @SuppressWarnings("unchecked")
    static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Iterator<?> it = ((List<?>) value).iterator(); it.hasNext(); ) {
                out.append(json(it.next())).append(it.hasNext() ? "," : "");
            }
            return out.append(']').toString();
        }
        if (value instanceof String) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return out.append('"').toString();
        }
        return String.valueOf(value);
    }

    /** Reads the JSON of a state file. */
    static class Parser {
        private final String text;
        private int at;

        Parser(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                while (!close('}')) {
                    String key = (String) value();
                    skip();
                    at++; // the colon
                    map.put(key, value());
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                while (!close(']')) {
                    list.add(value());
                }
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        ch = text.charAt(++at);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else {
                            ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch;
                        }
                    }
                    out.append(ch);
                }
                at++;
                return out.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            return word.equals("true") ? Boolean.TRUE : word.equals("false") ? Boolean.FALSE
                    : word.equals("null") ? null : (Object) Double.valueOf(word);
        }

        /** Skips a comma; true, past the bracket, at the end of the object or array. */
        private boolean close(char bracket) {
            skip();
            if (text.charAt(at) == ',') {
                at++;
                skip();
            }
            if (text.charAt(at) == bracket) {
                at++;
                return true;
            }
            return false;
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        SabnzbdStandIn standIn = new SabnzbdStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3],
                args.length > 4 ? args[4] : null);
        System.out.println("SABnzbd stand-in listening on http://127.0.0.1:" + standIn.port());
    }
}
