/*
 * Stand-in for the web image search used by the edit screen (FragmentEdit.LoadImagesIntoGridView
 * and DownloadImage), for tests and local runs. It is not part of the app.
 *
 * The app fetches "http://www.google.com/search?tbm=isch&q=WORDS", takes the page's <img>
 * elements, drops the first one (the page's logo) and shows the others' src in a grid; a tapped
 * image is then downloaded with new URL(src).openStream(). Point the JVM at this server with the
 * http.proxyHost / http.proxyPort system properties and it answers those requests from a local
 * folder of images instead of the real web. It accepts both proxy-style requests (absolute URI in
 * the request line) and plain-path requests.
 *
 *   GET /search?q=WORDS  -> text/html: first <img> is the logo (/logo.png), then one
 *                           <img src="http://127.0.0.1:PORT/images/FILE"> for every image file in
 *                           the folder whose name contains one of the query words
 *                           (case-insensitive; words split on spaces and '+', URL-decoded as UTF-8).
 *   GET /images/FILE     -> the file's bytes with its content type, 404 if missing.
 *   GET /logo.png        -> logo.png from the folder, or a generated grey square if it is missing.
 *
 * Java 8 source level, JDK only (com.sun.net.httpserver). Run:
 *   java stubs/java/com/telrario/go2shop/stubs/ImageSearchServer.java [port] [imagesDir]
 * (defaults: port 0 = any free port, imagesDir = stubs/images relative to the working directory).
 */
package com.telrario.go2shop.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class ImageSearchServer {

    /** File name of the logo inside the images folder; never listed as a search result. */
    public static final String LOGO_FILE = "logo.png";

    private static final String[] IMAGE_EXTENSIONS = {
            ".png", ".jpg", ".jpeg", ".gif", ".webp", ".bmp"
    };

    private final HttpServer server;
    private final ExecutorService executor;
    private final File imagesDir;
    private final int port;

    /**
     * Starts a server on 127.0.0.1:{@code port} serving images from {@code imagesDir}.
     *
     * @param port      TCP port, 0 for any free port (see {@link #getPort()})
     * @param imagesDir folder with the image files (need not exist: then every search is empty)
     */
    public ImageSearchServer(int port, File imagesDir) throws IOException {
        this.imagesDir = imagesDir.getAbsoluteFile();
        this.server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private int count;

            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r, "image-search-stub-" + (++count));
                t.setDaemon(true);
                return t;
            }
        });
        this.server.createContext("/", new Handler());
        this.server.setExecutor(executor);
        this.server.start();
        this.port = server.getAddress().getPort();
    }

    /** Same as {@code new ImageSearchServer(port, imagesDir)}. */
    public static ImageSearchServer start(int port, File imagesDir) throws IOException {
        return new ImageSearchServer(port, imagesDir);
    }

    /** The port actually bound (useful when started with port 0). */
    public int getPort() {
        return port;
    }

    /** "http://127.0.0.1:PORT", the base of every URL this server writes into its pages. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public File getImagesDir() {
        return imagesDir;
    }

    /** Stops the server at once and releases the port. Safe to call more than once. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Names of the image files in the folder that match one of the query words, sorted by name.
     * The query is the raw (still URL-encoded) value of q; null or blank gives an empty list.
     */
    public List<String> findImages(String rawQuery) {
        List<String> words = splitWords(rawQuery);
        List<String> result = new ArrayList<>();
        if (words.isEmpty()) {
            return result;
        }
        String[] names = imagesDir.list();
        if (names == null) {
            return result;
        }
        Arrays.sort(names);
        for (String name : names) {
            if (name.equalsIgnoreCase(LOGO_FILE) || !isImageName(name)
                    || !new File(imagesDir, name).isFile()) {
                continue;
            }
            String folded = fold(name);
            for (String word : words) {
                if (folded.contains(word)) {
                    result.add(name);
                    break;
                }
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------

    private final class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String method = exchange.getRequestMethod();
                boolean head = "HEAD".equalsIgnoreCase(method);
                if (!head && !"GET".equalsIgnoreCase(method)) {
                    send(exchange, 405, "text/plain; charset=utf-8",
                            "method not allowed\n".getBytes(StandardCharsets.UTF_8), false);
                    return;
                }
                // For an absolute URI (proxy request) getPath() is still just the path part.
                String path = exchange.getRequestURI().getPath();
                if (path == null || path.isEmpty()) {
                    path = "/";
                }
                if (path.equals("/search")) {
                    String q = queryParam(exchange.getRequestURI().getRawQuery(), "q");
                    send(exchange, 200, "text/html; charset=utf-8",
                            searchPage(q).getBytes(StandardCharsets.UTF_8), head);
                } else if (path.equals("/" + LOGO_FILE) || path.equals("/images/" + LOGO_FILE)) {
                    File logo = new File(imagesDir, LOGO_FILE);
                    byte[] bytes = logo.isFile() ? Files.readAllBytes(logo.toPath())
                            : solidPng(120, 120, 0x80, 0x80, 0x80);
                    send(exchange, 200, "image/png", bytes, head);
                } else if (path.startsWith("/images/")) {
                    File file = resolveImage(path.substring("/images/".length()));
                    if (file == null) {
                        send(exchange, 404, "text/plain; charset=utf-8",
                                "not found\n".getBytes(StandardCharsets.UTF_8), head);
                    } else {
                        send(exchange, 200, contentType(file.getName()),
                                Files.readAllBytes(file.toPath()), head);
                    }
                } else {
                    send(exchange, 404, "text/plain; charset=utf-8",
                            "not found\n".getBytes(StandardCharsets.UTF_8), head);
                }
            } catch (IOException | RuntimeException e) {
                try {
                    send(exchange, 500, "text/plain; charset=utf-8",
                            ("error: " + e + "\n").getBytes(StandardCharsets.UTF_8), false);
                } catch (IOException | RuntimeException ignored) {
                    // headers already sent or connection gone
                }
            } finally {
                exchange.close();
            }
        }
    }

    private String searchPage(String rawQuery) {
        String base = getBaseUrl();
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">")
                .append("<title>Image search</title></head>\n<body>\n")
                .append("<img src=\"").append(base).append('/').append(LOGO_FILE)
                .append("\" alt=\"logo\">\n");
        String shownQuery = decode(rawQuery == null ? "" : rawQuery);
        html.append("<p>Results for: ").append(escape(shownQuery)).append("</p>\n");
        for (String name : findImages(rawQuery)) {
            html.append("<a href=\"").append(escape(imageUrl(name))).append("\">")
                    .append("<img src=\"").append(escape(imageUrl(name)))
                    .append("\" alt=\"").append(escape(name)).append("\"></a>\n");
        }
        html.append("</body></html>\n");
        return html.toString();
    }

    private String imageUrl(String name) {
        try {
            String encoded = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
            return getBaseUrl() + "/images/" + encoded;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file for a (decoded) name under /images/, or null if it is not a plain image there. */
    private File resolveImage(String name) throws IOException {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("\0")
                || name.equals(".") || name.equals("..") || !isImageName(name)) {
            return null;
        }
        File file = new File(imagesDir, name);
        File dir = imagesDir.getCanonicalFile();
        File canonical = file.getCanonicalFile();
        if (!dir.equals(canonical.getParentFile()) || !canonical.isFile()) {
            return null;
        }
        return canonical;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body,
                             boolean head) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", contentType);
        headers.set("Cache-Control", "no-cache");
        if (head) {
            headers.set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** Raw (undecoded) value of the first parameter {@code name} in a raw query, or null. */
    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (key.equals(name)) {
                return eq < 0 ? "" : pair.substring(eq + 1);
            }
        }
        return null;
    }

    /** URL-decodes (UTF-8, '+' = space), splits on whitespace, folds case; no empty words. */
    private static List<String> splitWords(String rawQuery) {
        List<String> words = new ArrayList<>();
        if (rawQuery == null) {
            return words;
        }
        for (String word : decode(rawQuery).split("[\\s+]+")) {
            if (!word.isEmpty()) {
                words.add(fold(word));
            }
        }
        return words;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            // malformed %-escape: use the text as it is
            return s.replace('+', ' ');
        }
    }

    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
    }

    private static boolean isImageName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : IMAGE_EXTENSIONS) {
            if (lower.endsWith(ext) && lower.length() > ext.length()) {
                return true;
            }
        }
        return false;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".gif")) {
            return "image/gif";
        } else if (lower.endsWith(".webp")) {
            return "image/webp";
        } else if (lower.endsWith(".bmp")) {
            return "image/bmp";
        }
        return "application/octet-stream";
    }

    private static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** A width x height opaque PNG of one colour, used when the folder has no logo.png. */
    static byte[] solidPng(int width, int height, int r, int g, int b) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream deflate = new DeflaterOutputStream(raw);
            byte[] row = new byte[1 + width * 3];
            for (int x = 0; x < width; x++) {
                row[1 + x * 3] = (byte) r;
                row[2 + x * 3] = (byte) g;
                row[3 + x * 3] = (byte) b;
            }
            for (int y = 0; y < height; y++) {
                deflate.write(row);
            }
            deflate.close();

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream ih = new DataOutputStream(ihdr);
            ih.writeInt(width);
            ih.writeInt(height);
            ih.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit RGB, no interlace
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            out.flush();
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    /** Args: [port] [imagesDir]; defaults 0 (any free port) and stubs/images. Runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = new File(args.length > 1 ? args[1] : "stubs/images");
        final ImageSearchServer server = start(port, dir);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        }));
        System.out.println("ImageSearchServer listening on " + server.getBaseUrl()
                + " (images: " + server.getImagesDir() + ")");
        System.out.println("port " + server.getPort());
        System.out.flush();
        Thread.currentThread().join();
    }
}
