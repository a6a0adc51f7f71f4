// Stand-in for every outside server the app calls (not served here: the real backend, SMS gateway,
// Google Directions/Places, OSRM and FCM). A local proxy that the JVM's proxy settings point at:
// it answers plain-HTTP requests itself, and for CONNECT to a known TLS host it serves TLS on the
// same socket with the build's test certificate. Answers are computed in Services.
package standin;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StandInServer {

    /** The running server; a test may set it to null by reflection to start afresh. */
    private static StandInServer instance;

    static final String BACKEND_HOST = "203.0.113.10";
    static final Set<String> TLS_HOSTS =
            Set.of("maps.googleapis.com", "fcm.googleapis.com", "router.project-osrm.org");
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final ServerSocket server;
    private final SSLContext tls;
    private final Services services;

    private StandInServer(Services services) throws Exception {
        this.services = services;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Path.of("target", "standin-key.p12").toFile())) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "standin-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the stand-in once per JVM (later calls return it) and points the JVM's proxy and trust settings at it. */
    public static synchronized StandInServer start() {
        if (instance != null) return instance;
        try {
            String dataPath = System.getProperty("standin.data", "stubs/standin/data.json");
            instance = new StandInServer(new Services(Path.of(dataPath)));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server could not start", e);
        }
        String port = String.valueOf(instance.port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        // Only loopback bypasses the proxy, so the backend's address goes through it.
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
        System.setProperty("javax.net.ssl.trustStore",
                Path.of("target", "standin-trust.p12").toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return instance;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** SMS sent so far, in order, each {phone, text}. */
    public List<String[]> smsSent() {
        return services.smsSent();
    }

    /** FCM messages posted so far, in order, each the whole JSON body ("to", "data", ...). */
    public List<JsonObject> fcmMessages() {
        return services.fcmMessages();
    }

    /** The loaded data (clients incl. newly registered ones, zones, queues, places). */
    public JsonObject data() {
        return services.data();
    }

    private void acceptLoop() {
        while (true) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One proxy connection: either a CONNECT tunnel to a TLS host or one absolute-form HTTP request. */
    private void serve(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            // Read unbuffered so no TLS bytes are consumed before the handshake.
            Request req = readRequest(in);
            if (req == null) return;
            if (req.method.equals("CONNECT")) {
                String host = req.target.substring(0, req.target.lastIndexOf(':')).toLowerCase(Locale.ROOT);
                if (!TLS_HOSTS.contains(host)) {
                    write(out, new Response(502, "text/plain", "no such host here"));
                    return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                serveTls(s, host);
                return;
            }
            String target = req.target;
            String host = hostOf(target);
            if (!BACKEND_HOST.equals(host)) {
                write(out, new Response(502, "text/plain", "no such host here"));
                return;
            }
            int pathStart = target.indexOf('/', target.indexOf("//") + 2);
            req.target = pathStart < 0 ? "/" : target.substring(pathStart);
            write(out, services.answer(host, req));
        } catch (Exception e) {
            // A broken connection only ends that connection.
        }
    }

    /** Serves origin-form requests inside the TLS tunnel until the client stops sending. */
    private void serveTls(Socket raw, String host) throws IOException {
        SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(raw, host, raw.getPort(), true);
        ssl.setUseClientMode(false);
        try (ssl) {
            ssl.startHandshake();
            InputStream in = new java.io.BufferedInputStream(ssl.getInputStream());
            OutputStream out = ssl.getOutputStream();
            Request req = readRequest(in);
            if (req != null) write(out, services.answer(host, req));
        }
    }

    /** Host part of an absolute-form target like http://host[:port]/path. */
    private static String hostOf(String target) {
        int start = target.indexOf("//");
        if (start < 0) return "";
        start += 2;
        int end = start;
        while (end < target.length() && "/:?".indexOf(target.charAt(end)) < 0) end++;
        return target.substring(start, end).toLowerCase(Locale.ROOT);
    }

    /** Reads a request line, headers and a Content-Length body; null at end of stream. */
    private static Request readRequest(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null || line.isBlank()) return null;
        // The target may hold raw spaces: method is the first token, version the last.
        int first = line.indexOf(' ');
        int last = line.lastIndexOf(' ');
        Request req = new Request();
        req.method = line.substring(0, first);
        req.target = first < last ? line.substring(first + 1, last).trim() : line.substring(first + 1).trim();
        for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            if (colon > 0) req.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
        }
        int length = Integer.parseInt(req.headers.getOrDefault("content-length", "0"));
        req.body = in.readNBytes(length);
        return req;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') buf.write(b);
        }
        if (b == -1 && buf.size() == 0) return null;
        return buf.toString(StandardCharsets.UTF_8);
    }

    private static void write(OutputStream out, Response r) throws IOException {
        byte[] body = r.body.getBytes(StandardCharsets.UTF_8);
        String reason = switch (r.status) {
            case 200 -> "OK";
            case 400 -> "Bad Request";
            case 404 -> "Not Found";
            default -> "Bad Gateway";
        };
        String head = "HTTP/1.1 " + r.status + " " + reason + "\r\n"
                + "Content-Type: " + r.contentType + "; charset=UTF-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** A parsed request: target is origin-form (path and query). */
    static final class Request {
        String method;
        String target;
        final Map<String, String> headers = new HashMap<>();
        byte[] body;
    }

    record Response(int status, String contentType, String body) {
    }

    /** Runs the stand-in alone and prints the settings a JVM needs to use it. */
    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start();
        System.out.println("stand-in proxy on 127.0.0.1:" + s.port());
        for (String k : List.of("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
                "http.nonProxyHosts", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
                "javax.net.ssl.trustStoreType")) {
            System.out.println("-D" + k + "=" + System.getProperty(k));
        }
        Thread.currentThread().join();
    }
}
