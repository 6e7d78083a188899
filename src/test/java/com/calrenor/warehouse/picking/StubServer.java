package com.calrenor.warehouse.picking;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Starts the shop's server stand-in (stubs/webshop-server.js) once for the test run. */
final class StubServer {
    private static String url; private static Process process;

    private StubServer() {}

    /** The stand-in's base URL, started on a free port the first time. */
    static synchronized String url() throws Exception {
        if (url != null) return url;
        process = new ProcessBuilder("node", "stubs/webshop-server.js", "--port", "0").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = output.readLine();
        if (line == null || !line.startsWith("listening ")) throw new IllegalStateException("stand-in did not start: " + line);
        Thread drain = new Thread(() -> { try { while (output.readLine() != null) { } } catch (Exception ignored) { } });
        drain.setDaemon(true); drain.start();
        url = line.substring("listening ".length()).trim();
        return url;
    }

    /** Stops the stand-in, as a server that went away; the next url() starts a new one. */
    static synchronized void stop() throws Exception { process.destroy(); process.waitFor(); url = null; }

    /** Calls an admin path of the stand-in (e.g. /__admin/reset) and returns its answer. */
    static String admin(String path, String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url() + path).openConnection();
        conn.setRequestMethod("POST"); conn.setDoOutput(true); conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = conn.getOutputStream()) { out.write((json == null ? "{}" : json).getBytes(StandardCharsets.UTF_8)); }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder(); for (String line; (line = in.readLine()) != null; ) text.append(line); return text.toString();
        }
    }
}
