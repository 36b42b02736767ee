// Stand-in for the app's statistics server (not in this project): a plain JDK HTTP server on the
// loopback interface that serves ServerProxy's two calls. GET /params/3[-<suffix>] answers the
// parameters held in a JSON file; POST /data/<version>[-<suffix>] checks the digest line that
// ServerProxy.withDigest puts before the data, stores the data in a file of the data folder and
// names that file in its answer. Both answers have ServerProxy's form ["<digest>",<payload>];
// a bad digest gets 400. Start: java stubs/statsserver/StatsServer.java <params.json> <data dir> [port]
package statsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;

public final class StatsServer {

    /** The salt the app's ServerProxy digests with. */
    private static final String SALT = "<digest-salt>";

    private StatsServer() {
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 8000);
        System.out.println("Statistics server on loopback port " + (args.length > 2 ? args[2] : "8000")
                + ", params " + args[0] + ", data to " + args[1]);
    }

    /** Starts serving on the loopback interface; the caller stops the returned server. */
    public static HttpServer start(final File paramsFile, final File dataDir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/params/", exchange -> {
            if (!"GET".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "GET only");
                return;
            }
            // line breaks are JSON whitespace; the client joins lines, so the answer keeps to one
            String params = new String(Files.readAllBytes(paramsFile.toPath()), StandardCharsets.UTF_8)
                    .replaceAll("[\r\n]+", " ").trim();
            answer(exchange, 200, signed(params));
        });
        server.createContext("/data/", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "POST only");
                return;
            }
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            String body = new String(readAll(in), StandardCharsets.UTF_8);
            int eol = body.indexOf('\n');
            String data = eol < 0 ? "" : body.substring(eol + 1);
            if (eol < 0 || !body.substring(0, eol).equalsIgnoreCase(sha1Hex(data))) {
                answer(exchange, 400, "Bad digest");
                return;
            }
            String name = store(dataDir, exchange.getRequestURI().getPath().substring("/data/".length()), data);
            answer(exchange, 200, signed(String.format("{\"stored\":\"%s\",\"bytes\":%d}",
                    name, data.getBytes(StandardCharsets.UTF_8).length)));
        });
        server.start();
        return server;
    }

    /** Writes the data to a new file named after the path's version and suffix; returns its name. */
    private static synchronized String store(File dataDir, String version, String data) throws IOException {
        dataDir.mkdirs();
        String base = version.replaceAll("[^A-Za-z0-9-]", "_");
        int n = 1;
        while (new File(dataDir, String.format("%s-%d.csv", base, n)).exists()) {
            n++;
        }
        File f = new File(dataDir, String.format("%s-%d.csv", base, n));
        Files.write(f.toPath(), data.getBytes(StandardCharsets.UTF_8));
        return f.getName();
    }

    /** ["<digest>",<payload>], the form ServerProxy checks. */
    private static String signed(String payload) {
        return String.format("[\"%s\",%s]", sha1Hex(payload), payload);
    }

    /** Upper-case hex SHA-1 of the text's UTF-8 bytes followed by the salt. */
    static String sha1Hex(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(text.getBytes(StandardCharsets.UTF_8));
            md.update(SALT.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
