/*
 * STAND-IN: the servers the SDK talks to (file and patch delivery with HTTP Range, and what later
 * jobs add), in one local HTTP server on 127.0.0.1. Not part of the SDK: the example and tests
 * start it. It answers from the files and state it is given, never with fixed replies.
 */
package com.ixriza.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.List;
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

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/files/", this::serveFile);
        server.start();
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
