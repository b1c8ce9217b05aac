// Stand-in for the owner's results server: an HTTPS receiver on 127.0.0.1 for the app's uploads (DispatchTask).
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Accepts POST /actions/zalmetro/result with "Authorization: Bearer <token>": 401 for a wrong or
 * missing token, 200 for the right one, whose JSON body it keeps in {@link #received}. Its key and
 * self-signed certificate (SAN localhost and 127.0.0.1) are made by the JDK's keytool at start.
 */
public final class ResultsServer implements AutoCloseable {
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final HttpsServer server;
    private final KeyStore keys;

    public ResultsServer(String token) throws Exception {
        char[] pass = "stand-in".toCharArray();
        File file = File.createTempFile("results-server", ".p12");
        file.delete();
        Process keytool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12",
                "-storepass", new String(pass), "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (!keytool.waitFor(60, TimeUnit.SECONDS) || keytool.exitValue() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, pass);
        }
        file.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/actions/zalmetro/result", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            int status;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else {
                received.add(new String(body, StandardCharsets.UTF_8));
                status = 200;
            }
            byte[] answer = (status == 200 ? "{\"ok\":true}" : "{\"ok\":false}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The base URL to store as the app's upload base, e.g. https://127.0.0.1:40123. */
    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A client context that trusts this server's certificate (for HttpsURLConnection.setDefaultSSLSocketFactory). */
    public SSLContext clientContext() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("server", keys.getCertificate("server"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
