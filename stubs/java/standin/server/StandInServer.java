package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for every server the app talks to (app configuration, CMS, media data, weather, TV,
 * analytics receivers...), which can't be had here. A plain JDK HTTP(S) server on this machine;
 * answers are computed from the request by the route classes beside this one, from the small data
 * files under standin/data on the class path.
 * <p>
 * The hosts stay as the code names them. The one setting that points them all here is the JVM's
 * proxy: {@link #start()} sets http(s).proxyHost/Port to a small proxy on localhost, which hands
 * plain requests and CONNECT tunnels to this server, and trusts this server's certificate (which
 * names the app's hosts) through javax.net.ssl.trustStore.
 */
public final class StandInServer {

    /** Answers one request, or returns null to leave it to the next matching route. */
    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String host, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String param(String name, String fallback) {
            String value = query.get(name);
            return value == null ? fallback : value;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;
        /** Further response headers (Location, Set-Cookie...). */
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(String json) {
            return new Response(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Response text(String contentType, String text) {
            return new Response(200, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response status(int status) {
            return new Response(status, "text/plain", new byte[0]);
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static final class Route {
        final String host;
        final String pathPrefix;
        final Handler handler;

        Route(String host, String pathPrefix, Handler handler) {
            this.host = host;
            this.pathPrefix = pathPrefix;
            this.handler = handler;
        }
    }

    private static StandInServer running;

    private final List<Route> routes = new ArrayList<>();
    private final List<Request> received = new ArrayList<>();
    /** The connections open through the proxy (clients keep them for further requests). */
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<>());
    /** Off the network: the proxy drops what still reaches it (clients that kept its address). */
    private volatile boolean offline;
    private HttpServer http;
    private HttpsServer https;
    private ServerSocket proxy;

    /** Starts the server (once per JVM) with every route, and points the JVM's proxy at it. */
    public static synchronized StandInServer start() throws IOException {
        if (running == null) {
            StandInServer server = new StandInServer();
            Routes.register(server);
            server.listen();
            running = server;
        }
        running.install();
        return running;
    }

    /** The running server, or null. */
    public static synchronized StandInServer get() {
        return running;
    }

    /** Adds a route: host (null for any) and path prefix; routes are tried in the order added. */
    public void route(String host, String pathPrefix, Handler handler) {
        routes.add(new Route(host, pathPrefix, handler));
    }

    /** The requests received so far, oldest first. */
    public synchronized List<Request> received() {
        return new ArrayList<>(received);
    }

    /** Takes the server off the network: connections to the app's hosts are refused, open ones cut. */
    public synchronized void goOffline() {
        uninstall();
        offline = true;
        synchronized (open) {
            for (Socket socket : open) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
            open.clear();
        }
    }

    /** Points the JVM's proxy at the server again. */
    public synchronized void install() {
        offline = false;
        String port = Integer.toString(proxy.getLocalPort());
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "localhost");
            System.setProperty(scheme + ".proxyPort", port);
            System.clearProperty(scheme + ".nonProxyHosts");
        }
    }

    private void uninstall() {
        // A proxy port nobody listens on: every request fails as it would without a network.
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "localhost");
            System.setProperty(scheme + ".proxyPort", "9");
        }
    }

    /** A picture shipped with the server (standin/data/name) as a PNG response; 404 when there is none. */
    static Response png(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/data/" + name)) {
            return in == null ? Response.status(404) : new Response(200, "image/png", readAll(in));
        }
    }

    /** A data file shipped with the server (standin/data/name), as text. */
    public static String data(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/data/" + name)) {
            if (in == null) {
                throw new IOException("no stand-in data file " + name);
            }
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private void listen() throws IOException {
        InetAddress local = InetAddress.getByName("localhost");
        // Each exchange on a thread of its own: on the servers' one thread, a connection whose
        // TLS handshake stalls (its client went away) would hold back every later request.
        ExecutorService exchanges = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in exchange");
            thread.setDaemon(true);
            return thread;
        });
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(exchanges);
        http.start();
        https = HttpsServer.create(new InetSocketAddress(local, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::exchange);
        https.setExecutor(exchanges);
        https.start();
        proxy = new ServerSocket(0, 50, local);
        Thread acceptor = new Thread(this::acceptProxyConnections, "stand-in proxy");
        acceptor.setDaemon(true);
        acceptor.start();
        trustOwnCertificate();
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/server.p12")) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, "standin".toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, "standin".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException("stand-in certificate", e);
        }
    }

    private static void trustOwnCertificate() throws IOException {
        if (System.getProperty("javax.net.ssl.trustStore") != null) {
            return; // set when the JVM started (the build does), before any TLS use
        }
        File trust = File.createTempFile("standin-trust", ".p12");
        trust.deleteOnExit();
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/trust.p12")) {
            Files.copy(in, trust.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private void acceptProxyConnections() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                Thread thread = new Thread(() -> tunnel(client), "stand-in proxy connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** CONNECT opens a tunnel to the HTTPS server; any other request goes to the plain one as is. */
    private void tunnel(Socket client) {
        open.add(client);
        try (Socket c = client) {
            if (offline) {
                return;
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                head.write(b);
                byte[] h = head.toByteArray();
                int n = h.length;
                if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') {
                    break;
                }
            }
            boolean connect = head.toString("ISO-8859-1").startsWith("CONNECT ");
            try (Socket server = new Socket("localhost", (connect ? https : http).getAddress().getPort())) {
                if (connect) {
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    server.getOutputStream().write(head.toByteArray());
                }
                Thread back = new Thread(() -> pipe(server, c), "stand-in proxy reply");
                back.setDaemon(true);
                back.start();
                pipe(c, server);
                back.join();
            }
        } catch (IOException | InterruptedException ignored) {
            // the client went away
        } finally {
            open.remove(client);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // one side closed
        } finally {
            // the other side sees the end too, also when this one was closed under the copy
            try {
                to.shutdownOutput();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> headers = new LinkedHashMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
            Request request = new Request(exchange.getRequestMethod(), host, path,
                    query(exchange.getRequestURI().getRawQuery()), headers, readAll(exchange.getRequestBody()));
            synchronized (this) {
                received.add(request);
            }
            Response response = null;
            for (Route route : routes) {
                if ((route.host == null || route.host.equals(host)) && path.startsWith(route.pathPrefix)) {
                    response = route.handler.handle(request);
                    if (response != null) {
                        break;
                    }
                }
            }
            if (response == null) {
                response = Response.status(404);
            }
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            response.headers.forEach(exchange.getResponseHeaders()::set);
            exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
            if (response.body.length > 0) {
                exchange.getResponseBody().write(response.body);
            }
        } catch (RuntimeException | IOException e) {
            byte[] message = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, message.length);
            exchange.getResponseBody().write(message);
        } finally {
            exchange.close();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
