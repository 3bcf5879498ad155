/*
 * Stand-in for CASA, the home server that drives the alarm app. CASA itself can't be had here, so
 * this small JDK-only server answers the calls that the app makes, from the files of a data folder,
 * read anew on each request (no checks: it is for a tester on this machine):
 *   profiles/P.json  the profile P (alarms, qr_secret, tone_url, frozen_until)
 *   holidays/Y.json  the holidays of year Y, [{"date": "YYYY-MM-DD", "name": ...}, ...]
 *   commands/P.json  a remote command pending for P, {"id", "action": "ring"|"stop", "label"};
 *                    write it to queue one, delete it to clear it
 *   tones/F          the tone files, served at /tones/F
 * Heartbeats and command acks are recorded, one log line each with the fields the app sent.
 * Start: java stubs/casa/CasaServer.java PORT DATA_FOLDER
 */
package casa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CasaServer {
    private final HttpServer http;
    private final Path data;
    /** What the device reported: one line for each heartbeat and ack. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    public CasaServer(int port, Path data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/tones/")) { reply(ex, 200, Files.readAllBytes(data.resolve("tones").resolve(path.substring(7)))); return; }
            boolean post = "POST".equals(ex.getRequestMethod());
            Map<String, String> q = parse(post ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery());
            String action = q.getOrDefault("action", ""), profile = q.getOrDefault("profile", "");
            if (!post && action.equals("device_config")) json(ex, "{\"profile\": " + read("profiles", profile + ".json", null) + "}");
            else if (!post && action.equals("holidays")) json(ex, "{\"items\": " + read("holidays", q.getOrDefault("year", "") + ".json", "[]") + "}");
            else if (!post && action.equals("device_runtime")) json(ex, "{\"remote_command\": " + read("commands", profile + ".json", "null") + "}");
            else if (post && (action.equals("heartbeat") || action.equals("ack_command"))) {
                String line = String.join(" ", q.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toList());
                log.add(line);
                System.out.println(line);
                json(ex, "{\"ok\": true}");
            } else reply(ex, 400, "{\"error\": \"unknown action\"}".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            reply(ex, 404, ("{\"error\": \"not found: " + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The file's text, or fallback when it does not exist; with no fallback a missing file is an error. */
    private String read(String folder, String name, String fallback) throws IOException {
        Path f = data.resolve(folder).resolve(name);
        if (!Files.exists(f) && fallback != null) return fallback;
        return Files.readString(f);
    }

    private static Map<String, String> parse(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        reply(ex, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    public static void main(String[] args) throws IOException {
        CasaServer s = new CasaServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Stand-in CASA server on http://127.0.0.1:" + s.port() + "/ with data from " + args[1]);
    }
}
