/*
 * STAND-IN media server for tests and local runs. It replaces the podcast host and the
 * live-stream server that the app's playlists name, and it serves on this machine only
 * (binds 127.0.0.1). Plain Java 8, JDK only (com.sun.net.httpserver).
 *
 *   GET /feed.xml      RSS 2.0 feed of the *.mp3 / *.wav files in the folder, sorted by name
 *   GET /files/NAME    the file's bytes (optional ?delayMs=N: pause N ms between 4 KiB chunks;
 *                      field fileDelayMs sets that pause for requests without the parameter)
 *   GET /page.html     a small HTML page (for a download that must be refused)
 *   GET /live          endless audio/mpeg stream (first .mp3, else first audio file, repeated)
 *   GET /7.html        SHOUTCAST v1 style status: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE
 *
 * Usage: java mediaserver.MediaServer FOLDER [PORT, default 8089]
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaServer {
    private static final int CHUNK = 4096;
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;

    private final File folder;
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;
    private final AtomicInteger current = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> uniqueClients = Collections.synchronizedSet(new HashSet<String>());
    public volatile long fileDelayMs;

    public MediaServer(File folder, int port) {
        this.folder = folder;
        this.requestedPort = port;
    }

    public synchronized void start() throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { route(ex); }
        });
        running = true;
        server.start();
    }

    public synchronized void stop() {
        running = false;
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        executor = null;
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + getPort(); }

    private void route(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) send(ex, 405, "text/plain", "method not allowed");
            else if (path.equals("/feed.xml")) send(ex, 200, "application/rss+xml; charset=utf-8", feed());
            else if (path.startsWith("/files/")) serveFile(ex, path.substring("/files/".length()));
            else if (path.equals("/page.html")) send(ex, 200, "text/html; charset=utf-8",
                    "<!DOCTYPE html><html><head><title>Not audio</title></head><body><p>This is a web page, not audio.</p></body></html>");
            else if (path.equals("/live")) live(ex);
            else if (path.equals("/7.html")) send(ex, 200, "text/html", status());
            else send(ex, 404, "text/plain", "not found");
        } finally {
            ex.close();
        }
    }

    private File[] audioFiles() {
        File[] files = folder.listFiles();
        if (files == null) return new File[0];
        int n = 0;
        for (File f : files) if (f.isFile() && isAudio(f.getName())) files[n++] = f;
        File[] audio = Arrays.copyOf(files, n);
        Arrays.sort(audio, (a, b) -> a.getName().compareTo(b.getName()));
        return audio;
    }

    private static boolean isAudio(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".mp3") || n.endsWith(".wav");
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html";
        return "application/octet-stream";
    }

    private static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private String feed() throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
          .append("<title>Stand-in podcast</title>\n<link>").append(baseUrl()).append("/</link>\n")
          .append("<description>Local stand-in feed</description>\n");
        for (File f : audioFiles()) {
            String name = f.getName();
            String url = baseUrl() + "/files/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
            sb.append("<item>\n<title>").append(xml(stripExt(name))).append("</title>\n")
              .append("<description>").append(xml("Episode " + name)).append("</description>\n")
              .append("<enclosure url=\"").append(xml(url)).append("\" type=\"").append(contentType(name))
              .append("\" length=\"").append(f.length()).append("\"/>\n")
              .append("<guid>").append(xml(url)).append("</guid>\n</item>\n");
        }
        return sb.append("</channel>\n</rss>\n").toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
            send(ex, 400, "text/plain", "bad name");
            return;
        }
        File f = new File(folder, name);
        if (!f.isFile()) { send(ex, 404, "text/plain", "not found"); return; }
        long delayMs = fileDelayMs;
        String q = ex.getRequestURI().getQuery();
        if (q != null) for (String p : q.split("&")) {
            if (p.startsWith("delayMs=")) {
                try { delayMs = Long.parseLong(p.substring(8)); } catch (NumberFormatException ignored) { }
            }
        }
        ex.getResponseHeaders().set("Content-Type", contentType(name));
        long len = f.length();
        ex.sendResponseHeaders(200, len == 0 ? -1 : len);
        try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
            byte[] buf = new byte[CHUNK];
            int r;
            while (running && (r = in.read(buf)) > 0) {
                out.write(buf, 0, r);
                if (delayMs > 0) { out.flush(); if (!pause(delayMs)) break; }
            }
        }
    }

    private File streamFile() {
        File[] audio = audioFiles();
        for (File f : audio) if (f.getName().toLowerCase().endsWith(".mp3")) return f;
        return audio.length > 0 ? audio[0] : null;
    }

    private void live(HttpExchange ex) throws IOException {
        File f = streamFile();
        byte[] data = f == null ? new byte[0] : Files.readAllBytes(f.toPath());
        if (data.length == 0) { send(ex, 404, "text/plain", "no stream"); return; }
        uniqueClients.add(ex.getRemoteAddress().getAddress().getHostAddress());
        int now = current.incrementAndGet();
        peak.accumulateAndGet(now, Math::max);
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            int pos = 0;
            while (running) {
                int n = Math.min(CHUNK, data.length - pos);
                out.write(data, pos, n);
                out.flush();
                pos = (pos + n) % data.length;
                if (!pause(50)) break;
            }
        } catch (IOException clientGone) {
            // client disconnected: fall through and stop counting it
        } finally {
            current.decrementAndGet();
        }
    }

    private String status() {
        File f = streamFile();
        String title = f == null ? "" : stripExt(f.getName());
        // MAX and BITRATE are fixed at 32 and 128 whatever file plays, and the song title is the
        // file name without its extension. A SHOUTCAST v1 server fills these from its configured
        // listener limit, the source's bitrate and the song metadata the source sends.
        return "<html><body>" + current.get() + "," + (f == null ? 0 : 1) + "," + peak.get() + ","
                + MAX_LISTENERS + "," + uniqueClients.size() + "," + BITRATE + "," + xml(title) + "</body></html>";
    }

    private static boolean pause(long ms) {
        try { Thread.sleep(ms); return true; }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java mediaserver.MediaServer FOLDER [PORT]  (default port 8089)");
            System.exit(2);
        }
        MediaServer s = new MediaServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        s.start();
        System.out.println("Media server (stand-in) at " + s.baseUrl());
        System.out.println("Feed: " + s.baseUrl() + "/feed.xml");
        System.out.flush();
        Thread.currentThread().join(); // keep running until killed
    }
}
